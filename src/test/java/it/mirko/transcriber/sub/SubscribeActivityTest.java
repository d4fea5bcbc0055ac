package it.mirko.transcriber.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.button.MaterialButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.mirko.transcriber.R;
import prefs.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {

    @After
    public void tearDown() {
        // The owned flag is static, so it is reset after every test; otherwise it would carry over
        // into later tests.
        BillingClient.setOwnedForTest(false);
    }

    @Test
    public void showsThePriceAndThePurchaseStaysUnpaid() {
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialButton button = activity.findViewById(R.id.subscribe_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The button shows the monthly price string filled with the price the test billing client
        // reports.
        assertEquals(activity.getString(R.string.price_month, "€1.99"), button.getText().toString());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting a purchase without paying leaves the screen open and grants neither premium nor
        // ad-free.
        assertFalse(activity.isFinishing());
        assertFalse(new DeviceInfo(activity).isPremium());
        assertFalse(new DeviceInfo(activity).isAdFree());
    }

    @Test
    public void onlyAPaidSubscriptionMakesPremium() {
        // Set before the activity is built, so its purchase query sees an owned subscription; the
        // activity then finishes itself.
        BillingClient.setOwnedForTest(true);
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new DeviceInfo(activity).isPremium());
        assertTrue(activity.isFinishing());
    }

    // insets dispatched again (bars or keyboard change) pad the button by them once over the layout's 16dp
    @Test
    public void insetsDispatchedAgainPadTheButtonOnce() {
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.coordinator), insets);
        // Dispatched twice: the second pass must not add the inset on top of padding from the
        // first pass.
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.coordinator), insets);
        View buttons = activity.findViewById(R.id.button_container);
        // Top padding keeps the layout's 16dp; bottom padding is that 16dp plus the 48px inset,
        // counted once.
        assertEquals(buttons.getPaddingTop() + 48, buttons.getPaddingBottom());
    }
}
