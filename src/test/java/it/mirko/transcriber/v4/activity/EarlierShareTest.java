package it.mirko.transcriber.v4.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import data.FileManager;
import it.mirko.transcriber.R;
import it.mirko.transcriber.v4.services.PlayerService;
import prefs.DeviceInfo;
import time.TimeFormat;
import top.oply.opuslib.OggOpusDecoder;

/** The earlier share screens, through the same engine, servers, store and player as the later share screens. */
@RunWith(RobolectricTestRunner.class)
public class EarlierShareTest {
    private Application app;
    private Intent share;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A share intent carrying the test note.
        share = Servers.share(app);
    }

    private <T extends Activity> T open(Class<T> type) {
        // Copied, so every screen gets its own intent retargeted at it.
        return Robolectric.buildActivity(type, new Intent(share).setClass(app, type)).setup().get();
    }

    private static boolean shows(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The action row shows only once transcription is done.
     */
    private TranscriberActivity transcribed() throws Exception {
        TranscriberActivity activity = open(TranscriberActivity.class);
        Servers.waitFor(() -> shows(activity, R.id.actionContainer), 60);
        return activity;
    }

    // the chooser appears once the ads SDK has started (the ad stand-in has nothing to show) and opens either screen
    @Test
    public void chooserOpensTheTranscriberOrThePlayer() throws Exception {
        PreActivity chooser = open(PreActivity.class);
        Servers.waitFor(() -> shows(chooser, R.id.pickContent) && shows(chooser, R.id.infoUser), 10);
        chooser.findViewById(R.id.okButton).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TranscriberActivity.class.getName(), opened.getComponent().getClassName());
        // The chooser passes the note on as the stream to transcribe.
        assertEquals(Uri.fromFile(Servers.note), opened.getParcelableExtra(Intent.EXTRA_STREAM));

        PreActivity again = open(PreActivity.class);
        Servers.waitFor(() -> shows(again, R.id.pickContent), 10);
        // Switches the choice from transcriber to player.
        again.findViewById(R.id.checkPlay).performClick();
        again.findViewById(R.id.okButton).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // the words the speech server heard, saved to the history; copy and share
    @Test
    public void transcribesSavesCopiesAndShares() throws Exception {
        TranscriberActivity activity = transcribed();
        String words = text(activity, R.id.transcriptionText);
        assertEquals(Servers.heard.substring(0, 1).toUpperCase() + Servers.heard.substring(1), words);
        // The text is saved to the history without a tap.
        assertNotNull(new FileManager(app).findByText(words, null));

        activity.findViewById(R.id.action_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(words, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.action_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the send intent with the text.
        assertEquals(words, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    // apertium's translation into the first translation language (Spanish)
    @Test
    public void translates() throws Exception {
        TranscriberActivity activity = transcribed();
        String expected = Servers.translate(text(activity, R.id.transcriptionText), "en|es");
        // Reveal shows the translate controls, and only then can translate be tapped.
        activity.findViewById(R.id.action_translate_reveal).performClick();
        Servers.waitFor(() -> shows(activity, R.id.translate_group), 10);
        activity.findViewById(R.id.action_translate).performClick();
        Servers.waitFor(() -> text(activity, R.id.transcriptionText).equals(expected), 30);
    }

    // the note's length; play, pause, seek and a speed from the settings, played by PlayerService
    @Test
    public void playsPausesSeeksAndChangesSpeed() throws Exception {
        // An array, so the lambda can record the AudioTrack that is written to.
        AudioTrack[] track = new AudioTrack[1];
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, format) -> track[0] = t;
        ShadowAudioTrack.addAudioDataListener(listener);
        // The screen's service starts are only recorded, so pump hands them to this instance.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        try {
            PlayerActivity activity = open(PlayerActivity.class);
            TimeFormat.Formatter formatter = new TimeFormat.Formatter();
            // The expected total comes from the decoder's length, put through the same formatter.
            formatter.setTime(new OggOpusDecoder(Servers.note).getDurationMs());
            assertEquals(formatter.format(), text(activity, R.id.totalPlayer));
            ImageView icon = activity.findViewById(R.id.togglePlayerIcon);

            pump(service);
            // Playback starts on its own, so the toggle first shows pause.
            assertEquals(R.drawable.ic_pause_action, shadowOf(icon.getDrawable()).getCreatedFromResId());
            activity.findViewById(R.id.togglePlayer).performClick();
            pump(service);
            assertEquals(R.drawable.ic_play_action, shadowOf(icon.getDrawable()).getCreatedFromResId());
            // Called directly with fromUser true, so it counts as a user seek to 50.
            activity.onProgressChanged(activity.findViewById(R.id.seekPlayer), 50, true);
            pump(service);
            assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekPlayer)).getProgress());
            activity.findViewById(R.id.speedHigh).performClick();
            pump(service);
            // The high speed button must set the track to the stored high speed.
            assertEquals(new DeviceInfo(app).getHighSpeed(), track[0].getPlaybackParams().getSpeed(), 0.001f);
        } finally {
            // The listener is static, so it is removed to keep it out of later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    // hands what the screen asked of PlayerService to the service, and lets its broadcasts arrive
    private void pump(PlayerService service) {
        // Drains every queued start, in order, before the broadcasts are let through.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
