package it.mirko.transcriber.v3.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import it.mirko.transcriber.R;
import it.mirko.transcriber.sub.SubscribeActivity;
import it.mirko.transcriber.v3.activities.intro.OnboardingActivity;
import it.mirko.transcriber.v3.activities.settings.language.LanguageActivity2;
import prefs.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivity2Test {

    // a night mode change recreates every screen appcompat knows, those left open by earlier test classes too
    @Before
    public void forgetScreensOfEarlierTests() {
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
    }

    /**
     * Every controller a test starts, so tearDown can close them all; a test that destroys one
     * itself removes it here.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        // AppCompat keeps the delegates of live screens: close them before the night mode changes again
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        // Billing ownership and the default night mode are process-wide, so both are put back for
        // the next test.
        BillingClient.setOwnedForTest(false);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private ActivityController<SettingsActivity2> start() {
        ActivityController<SettingsActivity2> controller = Robolectric.buildActivity(SettingsActivity2.class).setup();
        started.add(controller);
        // Lets work the screen posts to the main looper finish before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static AlertDialog openDialog(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog Robolectric saw; null if no dialog has been shown in this test.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // opens the picker as the row starts it, taps the list positions (0 English, 1 French, 2 German) and hands back its answer
    private void pickLanguages(SettingsActivity2 activity, int rowId, int... positions) {
        activity.findViewById(rowId).performClick();
        // The settings row starts the picker for a result. The same intent builds the picker, so
        // the picker sees the row's extras, such as "multi".
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LanguageActivity2.class.getName(), pick.getComponent().getClassName());
        ActivityController<LanguageActivity2> controller = Robolectric.buildActivity(LanguageActivity2.class, pick).setup();
        started.add(controller);
        LanguageActivity2 picker = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = picker.findViewById(R.id.rv_lang);
        for (int position : positions) {
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        // A multi-select picker returns only when its button is pressed; a single-select picker
        // returns on the tap.
        if (pick.getBooleanExtra("multi", false)) picker.findViewById(R.id.fab).performClick();
        // Allows up to one second of looper time for the picker to set its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Hands the picker's result back to settings as if the picker had returned.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void changedSettingsSurviveARestartAndAreWhatTheOtherScreensRead() {
        ActivityController<SettingsActivity2> controller = start();
        SettingsActivity2 activity = controller.get();

        // Each click flips a checkbox: auto-save goes from on to off, and choose-before goes from
        // off to on.
        activity.findViewById(R.id.autoSaveHistory).performClick();
        activity.findViewById(R.id.chooseLanguageBefore).performClick();
        AlertDialog opacity = openDialog(activity, R.id.customizeUi);
        ((SeekBar) opacity.findViewById(R.id.adjust_opacity_dialog)).setProgress(40);
        ok(opacity);

        pickLanguages(activity, R.id.chooseLanguage, 2);
        // Tapping French adds it to the favourites already stored, which read back as English,
        // Spanish, French.
        pickLanguages(activity, R.id.favLanguages, 1);
        // Taps toggle: English goes off and German comes on, leaving "Spanish, German".
        pickLanguages(activity, R.id.translateLanguages, 0, 2);

        // Destroyed here and taken out of started, so tearDown does not destroy it a second time.
        controller.pause().stop().destroy();
        started.remove(controller);
        SettingsActivity2 again = start().get();
        assertFalse(((CheckBox) again.findViewById(R.id.autoSaveHistory)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.chooseLanguageBefore)).isChecked());
        assertEquals("40%", text(again, R.id.displayUiOptions));
        assertEquals("2.2.2", text(again, R.id.version));
        assertEquals("German", text(again, R.id.displayLanguage));
        assertEquals("English, Spanish, French", text(again, R.id.displayLanguageMulti));
        assertEquals("Spanish, German", text(again, R.id.displayLanguageTranslate));

        DeviceInfo other = new DeviceInfo(again);
        assertFalse(other.isAutoSave());
        assertEquals(0.40f, other.getBackgroundAlpha(), 0.001f);
        assertEquals("German", other.getCurrentLanguage());
        // A single pick sets both the current and the selected language.
        assertEquals("German", other.getSelectedLanguage());
        assertEquals("English, Spanish, French", other.getFavouriteLanguages());
        assertEquals("Spanish, German", other.getTranslationLanguages());
    }

    @Test
    public void premiumRowsWhileUnpaidOpenSubscribeAndChangeNothing() {
        SettingsActivity2 activity = start().get();
        int[] rows = {R.id.backgroundMode, R.id.windowActionsTranscribe, R.id.windowActionsPlayer,
                R.id.minSpeedContainer, R.id.maxSpeedContainer, R.id.screenOffEnabled};
        for (int row : rows) {
            activity.findViewById(row).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each premium row, while unpaid, starts the subscribe screen and nothing else.
            assertEquals(SubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // No row opened a dialog; the defaults below stay unchanged.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(((RadioButton) activity.findViewById(R.id.foregroundMode)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.windowActionsNone)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.screenOffEnabled)).isChecked());
        DeviceInfo settings = new DeviceInfo(activity);
        assertFalse(settings.isPremium());
        assertFalse(settings.isBackgroundMode());
        assertEquals(0, settings.getDefaultMode());
        assertFalse(settings.isProximityEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premiumContainer).getVisibility());
    }

    @Test
    public void opacityIsBoundTo15And85() {
        SettingsActivity2 activity = start().get();
        AlertDialog dialog = openDialog(activity, R.id.customizeUi);
        ((SeekBar) dialog.findViewById(R.id.adjust_opacity_dialog)).setProgress(100);
        ok(dialog);
        assertEquals(0.85f, new DeviceInfo(activity).getOpacity(), 0.001f);
        dialog = openDialog(activity, R.id.customizeUi);
        ((SeekBar) dialog.findViewById(R.id.adjust_opacity_dialog)).setProgress(3);
        ok(dialog);
        assertEquals(0.15f, new DeviceInfo(activity).getOpacity(), 0.001f);
        assertEquals("15%", text(activity, R.id.displayUiOptions));
    }

    @Test
    public void premiumSpeedsAreBound() {
        BillingClient.setOwnedForTest(true);
        SettingsActivity2 activity = start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.youArePremium).getVisibility());

        AlertDialog dialog = openDialog(activity, R.id.minSpeedContainer);
        ((SeekBar) dialog.findViewById(R.id.adjust_opacity_dialog)).setProgress(99);
        ok(dialog);
        dialog = openDialog(activity, R.id.maxSpeedContainer);
        ((SeekBar) dialog.findViewById(R.id.adjust_opacity_dialog)).setProgress(2);
        ok(dialog);

        DeviceInfo settings = new DeviceInfo(activity);
        assertEquals(0.85f, settings.getLowSpeed(), 0.001f);
        assertEquals(1.15f, settings.getHighSpeed(), 0.001f);
        // The label shows the clamped speed with two decimals and an X.
        assertEquals("0.85X", text(activity, R.id.minSpeed));

        activity.findViewById(R.id.backgroundMode).performClick();
        // With premium owned, the background-mode row takes effect at once instead of opening the
        // subscribe screen.
        assertTrue(settings.isBackgroundMode());
    }

    @Test
    public void themeChoiceIsStoredAndApplied() {
        SettingsActivity2 activity = start().get();
        AlertDialog dialog = openDialog(activity, R.id.themeContainer);
        ((RadioButton) dialog.findViewById(R.id.theme_dark)).setChecked(true);
        ok(dialog);
        assertEquals(1, new DeviceInfo(activity).getThemeMode());
        // The choice is applied process-wide, which is why tearDown resets the night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // A freshly started screen reads the stored theme back.
        assertEquals(activity.getString(R.string.theme_dark), text(start().get(), R.id.themeSelected));
    }

    @Test
    public void tutorialAndPrivacyOpen() {
        SettingsActivity2 activity = start().get();
        activity.findViewById(R.id.openTutorial).performClick();
        assertEquals(OnboardingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.openPrivacy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
