package it.mirko.transcriber.v4.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import it.mirko.transcriber.R;
import it.mirko.transcriber.activity.release.SpeechRecognitionActivity;
import it.mirko.transcriber.common.connection.TranscriptionResult;
import it.mirko.transcriber.services.SpeechRecognitionService;
import it.mirko.transcriber.transcription.WitTranscriber;
import prefs.DeviceInfo;
import server.StandInServer;

// the earliest transcriber, on screen and in the background
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {
    private Application app;
    private String heard;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Servers.start(app);
        Servers.pointApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Same capitalization as the screen shows.
        heard = Servers.heard.substring(0, 1).toUpperCase() + Servers.heard.substring(1);
    }

    private ActivityController<SpeechRecognitionActivity> share() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("audio/ogg").setClass(app, SpeechRecognitionActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Servers.note));
        return Robolectric.buildActivity(SpeechRecognitionActivity.class, intent).setup();
    }

    private static String output(SpeechRecognitionActivity activity) {
        return ((TextView) activity.findViewById(R.id.output)).getText().toString();
    }

    /**
     * The .wav, the .ogg, and the bare path where a queued note keeps its chunks.
     */
    private static void assertGone(String wav) {
        assertFalse(new File(wav).exists());
        assertFalse(new File(wav.replace(".wav", ".ogg")).exists());
        assertFalse(new File(wav.replace(".wav", "")).exists());
    }

    @Test
    public void showsTheTextWithCopyAndShareAndDeletesTheRecording() throws Exception {
        ActivityController<SpeechRecognitionActivity> controller = share();
        SpeechRecognitionActivity activity = controller.get();
        Servers.waitFor(() -> output(activity).equals(heard), 60);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.copyContainer).getVisibility());

        activity.findViewById(R.id.copyContainer).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(heard, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.shareContainer).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(heard, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved state names the recording, and every form of it is gone after transcribing.
        assertGone(state.getString("key_filepath"));
    }

    // the screen's words for the engine's answers: null no connection, " ??? " no words
    @Test
    public void errorsShowTheirMessage() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        SpeechRecognitionActivity activity = share().get();
        Servers.waitFor(() -> output(activity).equals(app.getString(R.string.a_no_connection)), 10);
        // Called directly with the no-words answer: the message shows and copy is hidden.
        activity.onTranscriptionResult(" ??? ");
        assertEquals(app.getString(R.string.a_no_response), output(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.copyContainer).getVisibility());
    }

    // shared without a note: the try-again toast, and the screen closes
    @Test
    public void aShareWithoutANoteAsksToTryAgain() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("audio/ogg").setClass(app, SpeechRecognitionActivity.class);
        SpeechRecognitionActivity activity = Robolectric.buildActivity(SpeechRecognitionActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.a_try_again), ShadowToast.getTextOfLatestToast());
        // With no note shared, the screen closes after the toast.
        assertTrue(activity.isFinishing());
    }

    // the engine: the first answer ends it; no words -> " ??? "; no answer, timeout or refusal -> null
    @Test
    public void engineMapsTheServerAnswers() {
        List<String> results = new ArrayList<>();
        WitTranscriber.TranscriptionListener listener = new WitTranscriber.TranscriptionListener() {
            @Override
            public void onTextResult(String result) {
                results.add(result);
            }
        };
        TranscriptionResult result = new TranscriptionResult();
        result.setText("hello");
        // One engine per case, because the first answer ends an engine: engine 0's second call
        // adds nothing, so 6 calls give 5 results.
        WitTranscriber[] engines = new WitTranscriber[5];
        for (int i = 0; i < engines.length; i++) {
            engines[i] = new WitTranscriber("token");
            engines[i].setListener(listener);
        }
        engines[0].onSuccess(result);
        engines[0].onNoServer(result);
        engines[1].onUnintelligible(result);
        engines[2].onTimeout(result);
        engines[3].onNoResult(result);
        engines[4].onNoServer(result);
        assertEquals(java.util.Arrays.asList("hello", " ??? ", null, null, null), results);
    }

    private Intent backgroundIntent() throws Exception {
        new DeviceInfo(app).setBackgroundMode(true);
        ActivityController<SpeechRecognitionActivity> controller = share();
        // In background mode the screen starts the service; pausing the screen follows.
        Servers.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10);
        controller.pause();
        // Consumed here; the tests run the service themselves.
        return shadowOf(app).getNextStartedService();
    }

    private Notification notification(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        return null;
    }

    private static Intent action(Notification n, int index) {
        // The intent the notification button would send.
        return shadowOf(n.actions[index].actionIntent).getSavedIntent();
    }

    @Test
    public void backgroundNotificationCarriesTheTextAndItsActions() throws Exception {
        Intent intent = backgroundIntent();
        assertEquals("it.demo.transcriber.ACTION_BACKGROUND", intent.getAction());
        // Element 1 of the extra is the recording's WAV path.
        String wav = intent.getStringArrayListExtra("it.demo.transcriber.ACTION_EXTRA_BACKGROUND").get(1);
        ServiceController<SpeechRecognitionService> controller = Robolectric.buildService(SpeechRecognitionService.class, intent).create().startCommand(0, 1);
        Servers.waitFor(() -> notification(heard) != null, 60);
        assertGone(wav);

        Notification n = notification(heard);
        // Action 0 copies and action 1 shares; each start gets a new startId.
        controller.withIntent(action(n, 0)).startCommand(0, 2);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(heard, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        controller.withIntent(action(n, 1)).startCommand(0, 3);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(heard, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    private int shown(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int count = 0;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) count++;
        }
        return count;
    }

    // speech server stopped: each note waits with its chunks; try again, or the network coming back, transcribes it
    @Test
    public void noConnectionQueuesTheNotesForTryAgainAndTheNetwork() throws Exception {
        int port = Servers.freePort();
        new DeviceInfo(app).setSpeechServer("http://127.0.0.1:" + port);
        ServiceController<SpeechRecognitionService> service = null;
        String[] wavs = new String[2];
        for (int i = 0; i < 2; i++) {
            Intent intent = backgroundIntent();
            String wav = intent.getStringArrayListExtra("it.demo.transcriber.ACTION_EXTRA_BACKGROUND").get(1);
            wavs[i] = wav;
            // One service handles both notes; later intents go to the same instance.
            if (service == null) service = Robolectric.buildService(SpeechRecognitionService.class, intent).create();
            service.withIntent(intent).startCommand(0, i + 1);
            // Queued: the WAV is gone and its chunks wait under the bare path.
            Servers.waitFor(() -> !new File(wav).exists() && new File(wav.replace(".wav", "")).exists(), 30);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification while notes are queued.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        StandInServer before = Servers.speech;
        Servers.startSpeech(app, port);
        try {
            Intent tryAgain = new Intent(app, SpeechRecognitionService.class).setAction("it.demo.transcriber.ACTION_TRY_AGAIN")
                    .putExtra("it.demo.transcriber.ACTION_EXTRA_TRY_AGAIN", wavs[0]).putExtra("it.demo.transcriber.ACTION_EXTRA_ID", 7);
            service.withIntent(tryAgain).startCommand(0, 3);
            Servers.waitFor(() -> shown(heard) == 1, 60);
            assertGone(wavs[0]);
            // A connectivity change transcribes the note still queued.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Servers.waitFor(() -> shown(heard) == 2, 60);
            assertGone(wavs[1]);
            // a later network change restarts nothing that is done, nor takes its text away
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, shown(heard));
        } finally {
            Servers.speech.stop();
            Servers.speech = before;
        }
    }

    // a second note finds no network while the first is transcribing: it is queued and can be dismissed, the first's
    // text comes to the first's notification
    @Test
    public void eachResultStaysWithItsOwnNote() throws Exception {
        Intent intent = backgroundIntent();
        String wav = intent.getStringArrayListExtra("it.demo.transcriber.ACTION_EXTRA_BACKGROUND").get(1);
        ServiceController<SpeechRecognitionService> service = Robolectric.buildService(SpeechRecognitionService.class, intent).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Servers.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 30);

        File other = Files.createTempDirectory("other").toFile();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no network, the try-again for the other path is queued while the first note is
        // still transcribing.
        service.withIntent(new Intent(app, SpeechRecognitionService.class).setAction("it.demo.transcriber.ACTION_TRY_AGAIN")
                .putExtra("it.demo.transcriber.ACTION_EXTRA_TRY_AGAIN", other + ".wav").putExtra("it.demo.transcriber.ACTION_EXTRA_ID", 7)).startCommand(0, 2);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Deleting removes the queued note's bare path, here a directory.
        service.withIntent(new Intent(app, SpeechRecognitionService.class).setAction("it.demo.transcriber.ACTION_DELETE")
                .putExtra("it.demo.transcriber.EXTRA_DELETE", other + ".wav").putExtra("it.demo.transcriber.ACTION_EXTRA_ID", 7)).startCommand(0, 3);
        assertFalse(other.exists());

        // The first note's text still reaches its own notification.
        Servers.waitFor(() -> notification(heard) != null, 60);
        assertGone(wav);
    }
}
