package it.mirko.transcriber.v4.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import data.FileManager;
import it.mirko.transcriber.R;
import it.mirko.transcriber.sub.SubscribeActivity;
import it.mirko.transcriber.v2.services.TranscriptionService;
import it.mirko.transcriber.v3.activities.history.DetailsActivity;
import it.mirko.transcriber.v3.activities.settings.SettingsActivity2;
import prefs.DeviceInfo;

// background transcription (premium) and its notifications
@RunWith(RobolectricTestRunner.class)
public class BackgroundTranscriptionTest {
    /**
     * Notification id for tests that call the service directly. ID + 1 stands for a second text.
     */
    private static final int ID = 42;
    private Application app;
    private ServiceController<TranscriptionService> service;
    /**
     * Each startCommand gets a new, increasing start id.
     */
    private int starts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The owned flag is static, so it is reset for the next test.
        BillingClient.setOwnedForTest(false);
    }

    /**
     * Null once the notification is cancelled or if it was never posted.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * String.valueOf gives "null" for a missing title instead of throwing, so comparisons just
     * fail.
     */
    private String title(int id) {
        return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String text(int id) {
        return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Finds an action by its shown title and returns the intent it would send. Null means the
     * button is absent, which some checks require.
     */
    private Intent action(int id, int titleId) {
        for (Notification.Action action : notification(id).actions) {
            if (action.title.toString().equals(app.getString(titleId))) return shadowOf(action.actionIntent).getSavedIntent();
        }
        return null;
    }

    // the notification's action reaches the service as Android hands it over
    private void tap(int id, int titleId) {
        run(action(id, titleId));
    }

    private void run(Intent intent) {
        // Passes the intent to the service the way Android would.
        service.withIntent(intent).startCommand(0, ++starts);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward so delayed posts, like the 2 s wait, run.
     */
    private void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void createService() {
        // Created but not started, so tests can call its callbacks directly.
        service = Robolectric.buildService(TranscriptionService.class).create();
    }

    private void broadcast(Intent intent) {
        // The service listens for the auto-save broadcast. Idling delivers it.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openSettingsAndTapBackgroundMode() {
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.backgroundMode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TranscriberActivity2 share() throws Exception {
        Intent share = Servers.share(app).setClass(app, TranscriberActivity2.class);
        return Robolectric.buildActivity(TranscriberActivity2.class, share).setup().get();
    }

    @Test
    public void premiumTranscribesInTheBackgroundAndTheNotificationsAct() throws Exception {
        BillingClient.setOwnedForTest(true);
        // Background mode is only set through the settings row while a subscription is owned.
        openSettingsAndTapBackgroundMode();
        // Auto-save off, so the notification offers a save action.
        new DeviceInfo(app).setAutoSaveHistory(false);
        TranscriberActivity2 screen = share();
        Servers.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10);
        // In background mode the screen hands the note to the service and closes.
        assertTrue(screen.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("action_background", start.getAction());
        int id = start.getIntExtra("extra_id", -1);
        // Robolectric only records started services, so the service is built with that recorded
        // intent.
        service = Robolectric.buildService(TranscriptionService.class, start).create().startCommand(0, ++starts);

        assertEquals(app.getString(R.string.bg_transcribing), title(id));
        assertTrue(notification(id).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // The shown text is what the speech server heard, with its first letter capitalised.
        String heard = Servers.heard.substring(0, 1).toUpperCase() + Servers.heard.substring(1);
        Servers.waitFor(() -> notification(id) != null && text(id).equals(heard), 60);
        assertEquals(app.getString(R.string.bg_completed), title(id));

        tap(id, R.string.a_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(heard, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        FileManager history = new FileManager(app);
        assertNull(history.findByText(heard, null));
        tap(id, R.string.a_save);
        assertNotNull(history.findByText(heard, null));
        // Once saved, the save action is no longer offered.
        assertNull(action(id, R.string.a_save));

        // The first tap shows the target language. The second tap below starts the translation.
        tap(id, R.string.a_translate);
        assertEquals(app.getString(R.string.bg_translate_into, "Spanish"), title(id));
        String spanish = Servers.translate(heard, "en|es");
        tap(id, R.string.a_translate);
        Servers.waitFor(() -> text(id).equals(spanish), 30);
        assertEquals(app.getString(R.string.bg_translation), title(id));

        // Delete removes both the notification and the saved text.
        tap(id, R.string.bg_delete);
        assertNull(notification(id));
        assertNull(history.findByText(heard, null));
    }

    @Test
    public void withoutPremiumTheScreenTranscribes() throws Exception {
        openSettingsAndTapBackgroundMode();
        // Unpaid, the background row opens the subscribe screen and background mode stays off. So
        // the share is transcribed on screen and no service starts.
        assertEquals(SubscribeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new DeviceInfo(app).isBackgroundMode());
        TranscriberActivity2 screen = share();
        Servers.waitFor(() -> screen.findViewById(R.id.actionContainer).getVisibility() == View.VISIBLE, 60);
        assertFalse(((TextView) screen.findViewById(R.id.transcriptionText)).getText().toString().isEmpty());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    // chunks before the last show progress; the last one, and each complete text, wait 2 s for a later one
    @Test
    public void partialThenCompleteAfterTwoSeconds() {
        createService();
        // Chunk 1 of 2 shows as progress 1 of max 2.
        service.get().onTextPartial(1, 2, "hello", ID);
        assertEquals(1, notification(ID).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(2, notification(ID).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("hello", text(ID));

        service.get().onTextPartial(2, 2, "hello world", ID);
        // The last chunk clears the progress notification. Its text appears only after 2 s with no
        // later one.
        assertNull(notification(ID));
        settle(1000);
        // A complete text at 1000 ms restarts the 2 s wait. The double space shows as one.
        service.get().onTextComplete("hello  world again", ID);
        // 1990 ms after the complete text, still nothing. 20 ms more passes the 2 s.
        settle(1990);
        assertNull(notification(ID));
        settle(20);
        assertEquals("hello world again", text(ID));
    }

    @Test
    public void autoSaveOnSavesAndOffOffersSave() {
        createService();
        FileManager history = new FileManager(app);
        // Turns auto-save on in the running service without restarting it.
        broadcast(new Intent("ACTION_AUTO_SAVE_HISTORY").putExtra("auto_save_broadcast", true));
        service.get().onTextComplete("saved by itself", ID);
        settle(2000);
        assertNotNull(history.findByText("saved by itself", null));
        // Saved on its own, so only delete is offered, not save.
        assertNull(action(ID, R.string.a_save));
        assertNotNull(action(ID, R.string.bg_delete));

        broadcast(new Intent("ACTION_AUTO_SAVE_HISTORY").putExtra("auto_save_broadcast", false));
        service.get().onTextComplete("saved by hand", ID + 1);
        settle(2000);
        assertNull(history.findByText("saved by hand", null));
        tap(ID + 1, R.string.a_save);
        assertNotNull(history.findByText("saved by hand", null));

        // a tap on the text opens it in DetailsActivity, which cancels the notification
        Intent details = shadowOf(notification(ID + 1).contentIntent).getSavedIntent();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("saved by hand", details.getStringExtra(DetailsActivity.EXTRA_TEXT));
        Robolectric.buildActivity(DetailsActivity.class, details).setup();
        assertNull(notification(ID + 1));
    }

    // a text from the cache is not saved again, a new one after it is; a text still waiting when the service ends shows
    @Test
    public void newTextAfterACachedOneIsSavedAndShownAfterDestroy() {
        createService();
        FileManager history = new FileManager(app);
        broadcast(new Intent("ACTION_AUTO_SAVE_HISTORY").putExtra("auto_save_broadcast", true));
        // A text from the cache was saved before, so it must not be saved again.
        service.get().onTextCompleteCached("from the cache", ID);
        settle(2000);
        assertNull(history.findByText("from the cache", null));
        service.get().onTextComplete("new after the cache", ID + 1);
        // Destroyed inside the 2 s wait. The waiting text must still be saved and shown.
        service.destroy();
        settle(2000);
        assertNotNull(history.findByText("new after the cache", null));
        assertEquals("new after the cache", text(ID + 1));
    }

    @Test
    public void translationLanguagesAreSteppedThroughAndWrap() {
        createService();
        run(new Intent("action_translate").putExtra("extra_id", ID).putExtra("extra_message", "hello")
                .putExtra("extra_translate", "Spanish, English, French"));
        assertEquals(app.getString(R.string.bg_translate_into, "Spanish"), title(ID));
        // From Spanish, two steps reach French, the third language.
        tap(ID, R.string.bg_next);
        tap(ID, R.string.bg_next);
        assertEquals(app.getString(R.string.bg_translate_into, "French"), title(ID));
        // The translate action carries the code of the language shown, here "fr".
        assertEquals("fr", action(ID, R.string.a_translate).getStringExtra("extra_code_language"));
        // After the last language, next wraps to the first, and previous wraps back.
        tap(ID, R.string.bg_next);
        assertEquals(app.getString(R.string.bg_translate_into, "Spanish"), title(ID));
        tap(ID, R.string.bg_previous);
        assertEquals(app.getString(R.string.bg_translate_into, "French"), title(ID));
        // Stepping through languages keeps the original text.
        assertEquals("hello", text(ID));

        // a tap on it goes back to the text
        run(shadowOf(notification(ID).contentIntent).getSavedIntent());
        assertEquals(app.getString(R.string.bg_completed), title(ID));
    }

    // no connection: the transcription stops; delete removes the app's copy of the note and the notification
    @Test
    public void stoppedTranscriptionDeletesItsNote() throws Exception {
        File note = Files.createTempFile("note", ".ogg").toFile();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        createService();
        run(new Intent("action_background").putExtra("extra_id", ID).putExtra("extra_path", note.getPath()));
        assertEquals(app.getString(R.string.bg_stopped), title(ID));
        tap(ID, R.string.bg_delete);
        // Delete also removes the note file the app was given.
        assertFalse(note.exists());
        assertNull(notification(ID));
    }
}
