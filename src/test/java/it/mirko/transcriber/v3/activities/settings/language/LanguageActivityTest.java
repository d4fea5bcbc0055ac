package it.mirko.transcriber.v3.activities.settings.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import it.mirko.transcriber.R;
import it.mirko.transcriber.sub.SubscribeActivity;
import prefs.DeviceInfo;

/**
 * LanguageActivity must give the same answers as LanguageActivity2 for the same taps, and enforce
 * the same limit.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    // the answer as "resultCode LANG"
    private static String pick(Class<? extends Activity> screen, boolean multi, boolean translate, int... positions) {
        Activity activity = LanguageActivity2Test.start(screen, multi, translate);
        for (int position : positions) LanguageActivity2Test.tap(activity, position);
        // Single choice has already answered on the tap, so only multiple choice needs the confirm
        // button.
        if (multi) activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent result = shadowOf(activity).getResultIntent();
        return shadowOf(activity).getResultCode() + " " + (result == null ? null : result.getStringExtra("LANG"));
    }

    @Test
    public void answersTheSameTapsLikeLanguageActivity2() {
        // -1 is Activity.RESULT_OK.
        assertEquals("-1 German", pick(LanguageActivity.class, false, false, 2));
        assertEquals("-1 English, Spanish, French", pick(LanguageActivity.class, true, false, 1));
        // With translate set, the stored list is "Spanish, English", and the tapped German is
        // added after it.
        assertEquals("-1 Spanish, English, German", pick(LanguageActivity.class, true, true, 2));
        assertEquals(pick(LanguageActivity2.class, false, false, 2), pick(LanguageActivity.class, false, false, 2));
        // Tapping English leaves only Spanish. Both screens must refuse alike.
        assertEquals(pick(LanguageActivity2.class, true, true, 0), pick(LanguageActivity.class, true, true, 0));
    }

    @Test
    public void moreThanThreeUnpaidAsksToSubscribeAndGivesNoAnswer() {
        Activity activity = LanguageActivity2Test.start(LanguageActivity.class, true, false);
        LanguageActivity2Test.tap(activity, 1);
        LanguageActivity2Test.tap(activity, 2);
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.hint_buy_lang), message.getText().toString());
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getResultIntent());
        assertFalse(activity.isFinishing());

        // The snackbar's action leads to SubscribeActivity.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Reaching the subscribe screen does not make the user premium.
        assertFalse(new DeviceInfo(activity).isPremium());
    }
}
