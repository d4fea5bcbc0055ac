package it.mirko.transcriber.v3.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import it.mirko.transcriber.R;
import it.mirko.transcriber.sub.SubscribeActivity;
import it.mirko.transcriber.v3.activities.settings.language.LanguageActivity;
import it.mirko.transcriber.v3.core.TranscriberCore;
import it.mirko.transcriber.v4.activity.BuyActivity;
import prefs.DeviceInfo;

/**
 * Robolectric checks that SettingsActivity stores what SettingsActivity2 reads, and that its
 * premium rows stay locked until a subscription is owned.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Every controller a test starts, so tearDown can close them and no screen stays open into a
     * later test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        // Pause, stop and destroy in lifecycle order, the reverse of what setup ran.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        // The owned flag is static and outlives the test, so it is reset and the next test starts
        // unpaid.
        BillingClient.setOwnedForTest(false);
    }

    /**
     * Builds, creates, starts and resumes the screen, then runs posted work so its views show
     * stored values. The intent may be null.
     */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * The row's click posts the dialog, so the looper is idled before taking the latest one. The
     * cast fails if that dialog is not an AlertDialog.
     */
    private static AlertDialog openDialog(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Moves the dialog's seek bar and confirms. Here 40 shows as "40%" on the UI row, and 30 on
     * the speed row is stored as a low speed of 0.30.
     */
    private static void setAndConfirm(AlertDialog dialog, int progress) {
        ((SeekBar) dialog.findViewById(R.id.adjust_opacity_dialog)).setProgress(progress);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void changesAreWhatSettingsActivity2Reads() {
        SettingsActivity activity = start(SettingsActivity.class, null);
        // A single click is expected to turn auto-save off, as the checks on SettingsActivity2
        // below require.
        activity.findViewById(R.id.autoSaveHistory).performClick();
        setAndConfirm(openDialog(activity, R.id.customizeUi), 40);

        // the language row opens the earlier picker; its answer (list position 2: German) is stored
        activity.findViewById(R.id.chooseLanguage).performClick();
        // The picker is only recorded as started for a result, so it is built by hand and its
        // answer handed back below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LanguageActivity.class.getName(), pick.getComponent().getClassName());
        LanguageActivity picker = start(LanguageActivity.class, pick);
        ((RecyclerView) picker.findViewById(R.id.rv_lang)).findViewHolderForAdapterPosition(2).itemView.performClick();
        // Robolectric does not deliver activity results by itself.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("German", text(activity, R.id.displayLanguage));

        // A new screen, so it shows only what was stored, not what the first screen holds in
        // memory.
        SettingsActivity2 newer = start(SettingsActivity2.class, null);
        assertFalse(((CheckBox) newer.findViewById(R.id.autoSaveHistory)).isChecked());
        assertEquals("40%", text(newer, R.id.displayUiOptions));
        assertEquals("German", text(newer, R.id.displayLanguage));
        assertFalse(new DeviceInfo(newer).isAutoSave());
    }

    @Test
    public void premiumRowsWhileUnpaidOpenSubscribeAndChangeNothing() {
        SettingsActivity activity = start(SettingsActivity.class, null);
        // The five premium rows. Each must open SubscribeActivity while nothing is owned.
        int[] rows = {R.id.backgroundMode, R.id.minSpeedContainer, R.id.maxSpeedContainer, R.id.screenOffEnabled, R.id.removeAds};
        for (int row : rows) {
            activity.findViewById(row).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // Cleared so the next row's check sees only the activity that row started.
            shadowOf(activity).clearNextStartedActivities();
        }
        // No row may open a dialog, such as the speed picker, while unpaid.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.youArePremium).getVisibility());
        assertTrue(((RadioButton) activity.findViewById(R.id.foregroundMode)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.screenOffEnabled)).isChecked());
        DeviceInfo settings = new DeviceInfo(activity);
        assertFalse(settings.isPremium());
        assertFalse(TranscriberCore.purchased);
        assertFalse(settings.isBackgroundMode());
        assertFalse(settings.isScreenOffEnabled());
        // Minimum speed stays at its default of 0.5.
        assertEquals(0.5f, settings.getMinSpeed(), 0.001f);
    }

    @Test
    public void anOwnedSubscriptionReachesTheScreenAndUnlocksItsRows() {
        // Set before the screen starts, so the purchase query made at creation finds an owned
        // subscription.
        BillingClient.setOwnedForTest(true);
        SettingsActivity activity = start(SettingsActivity.class, null);
        assertTrue(TranscriberCore.purchased);
        assertEquals(View.GONE, activity.findViewById(R.id.removeAds).getVisibility());
        setAndConfirm(openDialog(activity, R.id.minSpeedContainer), 30);
        // Progress 30 is stored as 30 / 100 = 0.30.
        assertEquals(0.30f, new DeviceInfo(activity).getLowSpeed(), 0.001f);
    }

    @Test
    public void buyActivityOpensTheSettingsThatStartTheRemoveAdsPurchase() {
        BuyActivity buy = start(BuyActivity.class, null);
        buy.findViewById(R.id.action_buy).performClick();
        Intent next = shadowOf(buy).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // This action makes SettingsActivity go straight to the purchase on arrival.
        assertEquals("aware_remove_ads", next.getAction());
        assertTrue(buy.isFinishing());

        SettingsActivity settings = start(SettingsActivity.class, next);
        assertEquals(SubscribeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Opening the subscribe screen grants nothing by itself.
        assertFalse(new DeviceInfo(settings).isPremium());
    }
}
