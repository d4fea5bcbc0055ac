package it.mirko.transcriber.v3.activities.settings.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import it.mirko.transcriber.R;

/**
 * Multi-choice rules of LanguageActivity2: unpaid, two to three languages; owned, more than three.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageActivity2Test {

    @After
    public void tearDown() {
        BillingClient.setOwnedForTest(false);
    }

    /**
     * The "multi" and "translate" extras choose between single and multiple choice and between the
     * two stored lists.
     */
    static Activity start(Class<? extends Activity> screen, boolean multi, boolean translate) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("multi", multi).putExtra("translate", translate);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // list positions: 0 English, 1 French, 2 German; the stored favourites are "English, Spanish"
    static void tap(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_lang);
        // The row must already be laid out, or the view holder is null and this throws.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the confirm button and waits a second for delayed work. Returns null when no answer was
     * set.
     */
    private static String confirm(Activity activity) {
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent result = shadowOf(activity).getResultIntent();
        return result == null ? null : result.getStringExtra("LANG");
    }

    /**
     * Null unless a snackbar is on screen, so a hidden or missing message never matches.
     */
    private static String message(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    @Test
    public void singleChoiceReturnsTheTappedLanguage() {
        Activity activity = start(LanguageActivity2.class, false, false);
        tap(activity, 2);
        // Single choice answers and finishes on the tap, with no confirm step.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("German", shadowOf(activity).getResultIntent().getStringExtra("LANG"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void multiChoiceReturnsTwoToThreeLanguages() {
        Activity activity = start(LanguageActivity2.class, true, false);
        // With English and Spanish already chosen, French and German make four, which is over the
        // unpaid limit of three.
        tap(activity, 1);
        tap(activity, 2);
        assertEquals(activity.getString(R.string.hint_buy_lang), message(activity));
        assertNull(confirm(activity));
        assertFalse(activity.isFinishing());

        // A second tap on French removes it, leaving three. Stored languages come first, then taps
        // in order.
        tap(activity, 1);
        assertEquals("English, Spanish, German", confirm(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fewerThanTwoAsksForMore() {
        Activity activity = start(LanguageActivity2.class, true, false);
        // English was already chosen, so the tap removes it and leaves only Spanish.
        tap(activity, 0);
        assertEquals(activity.getString(R.string.choose_at_least), message(activity));
        assertNull(confirm(activity));
    }

    @Test
    public void premiumAllowsMoreThanThree() {
        // An owned subscription lifts the limit of three.
        BillingClient.setOwnedForTest(true);
        Activity activity = start(LanguageActivity2.class, true, false);
        tap(activity, 1);
        tap(activity, 2);
        assertEquals("English, Spanish, French, German", confirm(activity));
    }
}
