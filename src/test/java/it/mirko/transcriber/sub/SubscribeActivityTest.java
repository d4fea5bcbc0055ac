package it.mirko.transcriber.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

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
        BillingClient.setOwnedForTest(false);
    }

    @Test
    public void showsThePriceAndThePurchaseStaysUnpaid() {
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialButton button = activity.findViewById(R.id.subscribe_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(activity.getString(R.string.price_month, "€1.99"), button.getText().toString());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(new DeviceInfo(activity).isPremium());
        assertFalse(new DeviceInfo(activity).isAdFree());
    }

    @Test
    public void onlyAPaidSubscriptionMakesPremium() {
        BillingClient.setOwnedForTest(true);
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new DeviceInfo(activity).isPremium());
        assertTrue(activity.isFinishing());
    }
}
