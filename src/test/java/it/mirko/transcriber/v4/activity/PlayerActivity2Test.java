package it.mirko.transcriber.v4.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import it.mirko.transcriber.R;
import it.mirko.transcriber.v4.services.PlayerService;
import prefs.DeviceInfo;
import time.TimeFormat;
import top.oply.opuslib.OggOpusDecoder;

// native graphics: the legacy Path shadow takes seconds for a material button's shape
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PlayerActivity2Test {
    /**
     * Written once in makeNote and shared by every test; wavMs is the length of t16.wav in
     * milliseconds.
     */
    private static File note;
    private static File wav;
    private static long wavMs;

    /**
     * Collects every byte written to any AudioTrack, in write order, and is checked against the
     * decoded note.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Holds the track that last received data, so tests can read its speed and audio attributes;
     * being an array, the lambda can assign it.
     */
    private final AudioTrack[] lastTrack = new AudioTrack[1];
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        lastTrack[0] = track;
        played.write(data, 0, data.length);
    };
    private Application app;
    private PlayerService service;

    // a spoken voice note as WhatsApp shares it, and the WAV it was made from
    @BeforeClass
    public static void makeNote() throws Exception {
        File dir = Files.createTempDirectory("player").toFile();
        // Needs espeak-ng, sox and opusenc on the PATH. sox resamples to 16 kHz mono, the rate the
        // tests decode the note at.
        run(dir, "espeak-ng", "-v", "en-us+m3", "-s", "150", "-w", "t.wav", "hello world this is a test");
        run(dir, "sox", "t.wav", "-r", "16000", "-c", "1", "t16.wav");
        run(dir, "opusenc", "--quiet", "t16.wav", "note.opus");
        note = new File(dir, "note.opus");
        wav = new File(dir, "t16.wav");
        Process soxi = new ProcessBuilder("soxi", "-s", "t16.wav").directory(dir).start();
        // soxi -s prints the sample count, and at 16 000 samples per second /16 gives
        // milliseconds: 40 000 samples are 2500 ms.
        wavMs = Long.parseLong(new String(soxi.getInputStream().readAllBytes()).trim()) / 16;
    }

    private static void run(File dir, String... command) throws Exception {
        // Tool output goes to the test console; any non-zero exit fails setup.
        assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shared-note setup: audio permission granted and the Play Store package installed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        // The listener list is static in ShadowAudioTrack, so tearDown must remove it, or later
        // tests would also write into this instance's buffer.
        ShadowAudioTrack.addAudioDataListener(listener);
        // Built directly rather than started by Robolectric; pump() hands it the intents the
        // screen sends.
        service = Robolectric.buildService(PlayerService.class).create().get();
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private PlayerActivity2 share(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND).setClass(app, PlayerActivity2.class)
                .setType("audio/ogg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        return Robolectric.buildActivity(PlayerActivity2.class, intent).setup().get();
    }

    // hands what the screen asked of PlayerService to the service, and lets its broadcasts arrive
    private void pump() {
        Intent intent;
        // Drains every queued start request in order; startId is always 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(long ms) {
        // Advances the looper clock, running the playback's scheduled writes; 10 s is taken as
        // longer than the note.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String time(long ms) {
        TimeFormat.Formatter formatter = new TimeFormat.Formatter();
        formatter.setTime(ms);
        return formatter.format();
    }

    private static int icon(PlayerActivity2 activity) {
        ImageView view = activity.findViewById(R.id.togglePlayerIcon);
        // The resource id the drawable was inflated from, so it compares with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String text(PlayerActivity2 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static short[] pcm(byte[] bytes) {
        // 16-bit little-endian PCM; an odd trailing byte is dropped.
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void playsASharedVoiceNote() throws Exception {
        PlayerActivity2 activity = share(note);
        // The total is known before playing and equals the WAV's formatted length.
        assertEquals(time(wavMs), text(activity, R.id.totalPlayer));
        assertEquals("00:00:00", text(activity, R.id.positionPlayer));

        pump();
        assertEquals(R.drawable.ic_pause_action, icon(activity));
        playFor(10_000);
        // the whole note went to the AudioTrack, then the screen was told it finished
        short[] decoded = new OggOpusDecoder(note).decode(16000);
        // Sample for sample, so the player must write exactly the decoded note, with nothing added
        // or missing.
        assertArrayEquals(decoded, pcm(played.toByteArray()));
        assertEquals(R.drawable.ic_play_action, icon(activity));
        assertFalse(activity.findViewById(R.id.seekPlayer).isEnabled());
    }

    @Test
    public void pauseSeekSpeedsAndEarActOnTheSound() throws Exception {
        PlayerActivity2 activity = share(note);
        pump();
        // Pauses 200 ms in; after that the buffer must not grow.
        playFor(200);
        activity.findViewById(R.id.togglePlayer).performClick();
        pump();
        assertEquals(R.drawable.ic_play_action, icon(activity));
        int before = played.size();
        playFor(2000);
        assertEquals("nothing is written while paused", before, played.size());

        SeekBar seekBar = activity.findViewById(R.id.seekPlayer);
        // Called directly with fromUser true, as a drag to 50%.
        activity.onProgressChanged(seekBar, 50, true);
        pump();
        assertEquals(50, seekBar.getProgress());
        assertEquals(time(wavMs / 2), text(activity, R.id.positionPlayer));
        activity.findViewById(R.id.togglePlayer).performClick();
        pump();
        playFor(100);
        // after the seek the track gets the second half of the note
        short[] decoded = new OggOpusDecoder(note).decode(16000);
        short[] after = pcm(Arrays.copyOfRange(played.toByteArray(), before, played.size()));
        // The seek lands on a whole millisecond, rounded up, then back in samples: 40 016 samples
        // are 2501 ms, half is 1250.5, up to 1251 ms, sample 20 016.
        int half = (int) Math.ceil(decoded.length / 16 / 2.0) * 16;
        // Only as many samples as were written after the seek are compared.
        assertArrayEquals(Arrays.copyOfRange(decoded, half, half + after.length), after);

        float high = new DeviceInfo(app).getHighSpeed();
        activity.findViewById(R.id.speedHigh).performClick();
        pump();
        // Read from the most recent track; 0.001 absorbs float rounding.
        assertEquals(high, lastTrack[0].getPlaybackParams().getSpeed(), 0.001f);
        assertEquals(R.id.speedHigh, ((com.google.android.material.button.MaterialButtonToggleGroup)
                activity.findViewById(R.id.speedGroup)).getCheckedButtonId());
        activity.findViewById(R.id.speedLow).performClick();
        pump();
        before = played.size();
        playFor(100);
        assertEquals(new DeviceInfo(app).getLowSpeed(), lastTrack[0].getPlaybackParams().getSpeed(), 0.001f);
        // Still playing after the speed change.
        assertTrue(played.size() > before);

        // The loudspeaker plays on the music stream; the earpiece switches to the voice-call
        // stream and in-communication mode without stopping playback.
        assertEquals(AudioManager.STREAM_MUSIC, lastTrack[0].getAudioAttributes().getVolumeControlStream());
        activity.findViewById(R.id.toggleEar).performClick();
        pump();
        playFor(100);
        assertEquals(AudioManager.STREAM_VOICE_CALL, lastTrack[0].getAudioAttributes().getVolumeControlStream());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).getMode());
        assertEquals(R.drawable.ic_pause_action, icon(activity));
    }

    @Test
    public void aFileThatIsNotOpusIsNotSupported() {
        PlayerActivity2 activity = share(wav);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notSupported).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.playerContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toggleEar).getVisibility());
        // A WAV is not Opus, so nothing is asked of PlayerService.
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    // opened without a note and none found: while the screen slides away, play and the speeds do nothing
    @Test
    public void tapsWithoutANoteDoNothing() {
        // No EXTRA_STREAM in the intent.
        PlayerActivity2 activity = Robolectric.buildActivity(PlayerActivity2.class, new Intent(app, PlayerActivity2.class)).setup().get();
        activity.findViewById(R.id.togglePlayer).performClick();
        activity.findViewById(R.id.speedHigh).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.togglePlayerIcon).getVisibility());
    }

    @Test
    public void progressAndFailureEventsUpdateTheScreen() {
        PlayerActivity2 activity = share(note);
        // 61 500 of 123 000 ms is 50%; the text drops the half second, as 999 ms gives 00:00:00.
        Intent progress = new Intent(PlayerService.ACTION_UI_RECEIVER).putExtra("EVENT_TYPE", PlayerService.PROGRESS)
                .putExtra("PLAY_PROGRESS_POSITION", 61_500L).putExtra("PLAY_DURATION", 123_000L);
        app.sendBroadcast(progress);
        // The broadcast is only delivered when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekPlayer)).getProgress());
        assertEquals("00:01:01", text(activity, R.id.positionPlayer));
        assertEquals("00:02:03", text(activity, R.id.totalPlayer));

        app.sendBroadcast(new Intent(PlayerService.ACTION_UI_RECEIVER).putExtra("EVENT_TYPE", PlayerService.FAILED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("cannot be played"));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekPlayer)).getProgress());
        assertEquals("00:00:00", text(activity, R.id.positionPlayer));
    }

    @Test
    public void serviceFailsOnABadFileAndRestartsAfterTheEnd() {
        // The WAV path goes straight to the service: nothing reaches the track, and the last
        // broadcast is FAILED.
        PlayerService.play(app, wav.getAbsolutePath(), 1f);
        pump();
        assertEquals(0, played.size());
        Intent failed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(PlayerService.FAILED, failed.getIntExtra("EVENT_TYPE", 0));

        PlayerService.play(app, note.getAbsolutePath(), 2f);
        pump();
        playFor(10_000);
        int whole = played.size();
        // A toggle after the end starts again from the beginning, so the buffer doubles.
        PlayerService.toggle(app, note.getAbsolutePath());
        pump();
        playFor(10_000);
        assertEquals("played again from the start", 2 * whole, played.size());
        // Without this, a note that wrote nothing would pass as 2 × 0 == 0.
        assertNotEquals(0, whole);
    }

    @Test
    public void timeText() {
        assertEquals("00:00:00", time(999));
        assertEquals("00:00:59", time(59_999));
        // 3 723 456 ms is 1 h 2 min 3 s 456 ms; milliseconds are dropped.
        assertEquals("01:02:03", time(3_723_456));
    }
}
