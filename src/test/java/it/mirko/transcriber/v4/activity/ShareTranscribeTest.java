package it.mirko.transcriber.v4.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import data.FileManager;
import it.mirko.transcriber.R;
import prefs.DeviceInfo;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTranscribeTest {
    private Application app;
    private Intent share;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Servers start only once; each test gets a fresh share intent and fresh settings.
        share = Servers.share(app);
    }

    private Intent next() {
        // Consumes the intent, so each call returns the next started activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String capitalized(String text) {
        // Capitalizes the first letter; empty text throws here.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    private TranscriberActivity2 transcribe() {
        return Robolectric.buildActivity(TranscriberActivity2.class, new Intent(share).setClass(app, TranscriberActivity2.class)).setup().get();
    }

    private static String text(TranscriberActivity2 activity) {
        return ((TextView) activity.findViewById(R.id.transcriptionText)).getText().toString();
    }

    private static boolean shows(TranscriberActivity2 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // WhatsApp shares a note -> LaunchPreActivity -> PreActivity2, whose chooser opens the transcriber
    @Test
    public void sharedNoteReachesTheChooserAndTheTranscriber() throws Exception {
        Robolectric.buildActivity(LaunchPreActivity.class, new Intent(share).setClass(app, LaunchPreActivity.class)).setup();
        Intent pre = next();
        assertEquals(PreActivity2.class.getName(), pre.getComponent().getClassName());
        // The note's Uri is forwarded unchanged.
        assertEquals(Uri.fromFile(Servers.note), pre.getParcelableExtra(Intent.EXTRA_STREAM));

        // Runs the posted work, after which settings are initialized.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new DeviceInfo(app).isInitialized());
        // with the ads SDK started: an ad space, and the chooser with its info once billing is connected
        PreActivity2 chooser = Robolectric.buildActivity(PreActivity2.class, pre).setup().get();
        Servers.waitFor(() -> chooser.findViewById(R.id.pickContent).getVisibility() == View.VISIBLE, 10);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.infoUser).getVisibility());
        // Exactly one ad view is added to the container.
        assertEquals(1, ((ViewGroup) chooser.findViewById(R.id.nativeContainer)).getChildCount());
        chooser.findViewById(R.id.okButton).performClick();
        // The transcriber starts asynchronously after OK, so the test waits for it.
        Servers.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10);
        Intent opened = next();
        assertEquals(TranscriberActivity2.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.fromFile(Servers.note), opened.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // the chooser's routing: play opens the player; a saved default mode skips the chooser
    @Test
    public void chooserRoutesAndDefaultModeSkipsIt() throws Exception {
        PreActivity2 chooser = Robolectric.buildActivity(PreActivity2.class, new Intent(share).setClass(app, PreActivity2.class)).setup().get();
        Servers.waitFor(() -> chooser.findViewById(R.id.pickContent).getVisibility() == View.VISIBLE, 10);
        chooser.findViewById(R.id.checkPlay).performClick();
        chooser.findViewById(R.id.okButton).performClick();
        Servers.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10);
        assertEquals(PlayerActivity2.class.getName(), next().getComponent().getClassName());

        // 1 routes straight to the transcriber and 2 to the player; create() alone starts them,
        // with no chooser shown.
        new DeviceInfo(app).setWindowAction(1);
        Robolectric.buildActivity(PreActivity2.class, new Intent(share).setClass(app, PreActivity2.class)).create();
        assertEquals(TranscriberActivity2.class.getName(), next().getComponent().getClassName());
        new DeviceInfo(app).setWindowAction(2);
        Robolectric.buildActivity(PreActivity2.class, new Intent(share).setClass(app, PreActivity2.class)).create();
        assertEquals(PlayerActivity2.class.getName(), next().getComponent().getClassName());
    }

    // progress, then the words the speech server heard, saved to the history; copy and share
    @Test
    public void transcribesSavesCopiesAndShares() throws Exception {
        TranscriberActivity2 activity = transcribe();
        assertTrue(shows(activity, R.id.statusContent));
        Servers.waitFor(() -> shows(activity, R.id.actionContainer), 60);
        // The expected text is pocketsphinx's transcript with a capital first letter.
        String expected = capitalized(Servers.heard);
        assertEquals(expected, text(activity));
        // Saved to history with no tap, unlike when auto-save is off.
        assertNotNull(new FileManager(app).findByText(expected, null));

        activity.findViewById(R.id.action_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.action_share).performClick();
        Intent chooser = next();
        // Shared through a chooser that wraps the text intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(expected, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    // choose-language-first: the favourite chips set the language, transcribe starts
    @Test
    public void languageIsChosenFirst() throws Exception {
        DeviceInfo settings = new DeviceInfo(app);
        settings.setChooseLanguageBefore(true);
        TranscriberActivity2 activity = transcribe();
        Servers.waitFor(() -> shows(activity, R.id.chooseLanguageContainer), 10);
        ViewGroup chips = activity.findViewById(R.id.favouriteLanguagesContainer);
        // Chip 1 selects Spanish; chip 0 is clicked back before transcribing, since the expected
        // text is what pocketsphinx heard.
        chips.getChildAt(1).performClick();
        assertEquals("Spanish", settings.getLanguage());
        chips.getChildAt(0).performClick();
        activity.findViewById(R.id.action_transcribe).performClick();
        Servers.waitFor(() -> text(activity).equals(capitalized(Servers.heard)), 60);
    }

    // no network: the screen says so
    @Test
    public void noConnectionShowsItsMessage() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        TranscriberActivity2 activity = transcribe();
        Servers.waitFor(() -> text(activity).equals(app.getString(R.string.a_no_connection)), 10);
    }

    // without auto-save: the save button saves the transcription
    @Test
    public void saveButtonSavesWhenAutoSaveIsOff() throws Exception {
        new DeviceInfo(app).setAutoSaveHistory(false);
        TranscriberActivity2 activity = transcribe();
        Servers.waitFor(() -> shows(activity, R.id.actionContainer), 60);
        FileManager history = new FileManager(app);
        // Nothing is saved until the button is tapped.
        assertNull(history.findByText(text(activity), null));
        assertTrue(shows(activity, R.id.action_save));
        activity.findViewById(R.id.action_save).performClick();
        assertNotNull(history.findByText(text(activity), null));
    }

    // translate shows apertium's translation into the chosen language chip (Spanish)
    @Test
    public void translatesIntoTheChosenLanguage() throws Exception {
        TranscriberActivity2 activity = transcribe();
        Servers.waitFor(() -> shows(activity, R.id.actionContainer), 60);
        // Asks apertium-apy for the same text directly, so no translation is hard-coded.
        String expected = Servers.translate(text(activity), "en|es");
        activity.findViewById(R.id.action_translate_reveal).performClick();
        Servers.waitFor(() -> shows(activity, R.id.translate_group), 10);
        activity.findViewById(R.id.action_translate).performClick();
        Servers.waitFor(() -> text(activity).equals(expected), 30);
    }

    // speech server down: the screen retries until the server is back
    @Test
    public void retriesUntilTheSpeechServerIsBack() throws Exception {
        // Nothing listens on this port until startSpeech binds it below.
        int port = Servers.freePort();
        new DeviceInfo(app).setSpeechServer("http://127.0.0.1:" + port);
        TranscriberActivity2 activity = transcribe();
        // At least two failed attempts happen before the server comes up.
        Servers.waitFor(() -> activity.retryCount >= 2, 30);
        StandInServer before = Servers.speech;
        Servers.startSpeech(app, port);
        try {
            Servers.waitFor(() -> text(activity).equals(capitalized(Servers.heard)), 60);
        } finally {
            // Stops this server and restores the shared one for later tests.
            Servers.speech.stop();
            Servers.speech = before;
        }
    }

    // a wrong token: after its retries the screen shows the server error
    @Test
    public void wrongTokenShowsTheServerError() throws Exception {
        // An empty token map makes every token fail.
        StandInServer strict = new StandInServer(new java.util.HashMap<>());
        new DeviceInfo(app).setSpeechServer("http://127.0.0.1:" + strict.start(0));
        try {
            TranscriberActivity2 activity = transcribe();
            // 90 s leaves time for all the retries.
            Servers.waitFor(() -> text(activity).equals(app.getString(R.string.a_no_server)), 90);
            assertFalse(shows(activity, R.id.actionContainer));
        } finally {
            strict.stop();
        }
    }

    // a language pocketsphinx cannot hear answers no words; one without a token is not supported
    @Test
    public void otherLanguages() throws Exception {
        DeviceInfo settings = new DeviceInfo(app);
        settings.setLanguage("Spanish");
        TranscriberActivity2 spanish = transcribe();
        // Spanish has a token, but pocketsphinx hears no Spanish words.
        Servers.waitFor(() -> text(spanish).equals(app.getString(R.string.a_no_response)), 60);
        settings.setLanguage("Arabic");
        TranscriberActivity2 arabic = transcribe();
        Servers.waitFor(() -> shows(arabic, R.id.notSupported), 10);
    }
}
