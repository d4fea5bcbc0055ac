package it.mirko.transcriber.v4.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import logging.AppLogger;
import top.oply.opuslib.OggOpusDecoder;

/**
 * Plays a voice note: decodes it with the OpusLib stand-in and writes the sound to an AudioTrack, a little ahead of
 * the playback head, and tells the screens what happens with "top.oply.oplayer.action.ui_receiver" broadcasts.
 */
public class PlayerService extends Service {

    public static final String ACTION_UI_RECEIVER = "top.oply.oplayer.action.ui_receiver";
    public static final int FINISHED = 1001;
    public static final int STARTED = 1002;
    public static final int FAILED = 1003;
    public static final int PAUSED = 1004;
    public static final int PROGRESS = 1011;

    static final int SAMPLE_RATE = 16000;
    // the sound is topped up every TICK ms to LEAD samples (at speed 1) ahead of what has been played
    static final long TICK = 100;
    /**
     * 16000 * 3 / 10 = 4800 samples, which is 300 ms at speed 1. In tick it is scaled by speed, so
     * at 2.0 it is 9600.
     */
    static final int LEAD = SAMPLE_RATE * 3 / 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private String path;
    private short[] pcm;
    private AudioTrack track;
    private float speed = 1f;
    private boolean ear;
    private boolean playing;
    // the track plays pcm from sample base; written samples have been handed to it since then
    private int base;
    private int written;

    public static void play(Context context, String path, float speed) {
        start(context, new Intent("play").putExtra("path", path).putExtra("speed", speed));
    }

    public static void toggle(Context context, String path) {
        start(context, new Intent("toggle").putExtra("path", path));
    }

    public static void stop(Context context) {
        start(context, new Intent("stop"));
    }

    public static void seek(Context context, float progress) {
        start(context, new Intent("seek").putExtra("progress", progress));
    }

    public static void seekTo(Context context, float progress) {
        seek(context, progress);
    }

    public static void setEarMode(Context context, boolean ear, String path, float progress) {
        start(context, new Intent("ear").putExtra("ear", ear).putExtra("path", path).putExtra("progress", progress));
    }

    private static void start(Context context, Intent intent) {
        context.startService(intent.setClass(context, PlayerService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent == null ? null : intent.getAction();
        if ("play".equals(action)) {
            speed = intent.getFloatExtra("speed", 1f);
            if (open(intent.getStringExtra("path"))) {
                // open() may return the track already open, so the new speed is set on it here.
                // PlaybackParams exist only from API 23 (M). Below that the track plays at normal
                // speed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) track.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                resume();
            }
        } else if ("toggle".equals(action)) {
            // While playing, a toggle pauses whatever path it names.
            if (playing) {
                pause();
            } else if (open(intent.getStringExtra("path"))) {
                resume();
            }
        } else if ("seek".equals(action)) {
            if (track != null) seek(intent.getFloatExtra("progress", 0f));
        } else if ("ear".equals(action)) {
            ear = intent.getBooleanExtra("ear", false);
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(ear ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
            if (open(intent.getStringExtra("path"))) {
                // Read before release(), which clears playing.
                boolean wasPlaying = playing;
                // An AudioTrack's stream is fixed when it is built, so moving between earpiece and
                // speaker needs a new track. The screen passes the progress to resume from.
                release();
                track = newTrack();
                // With playing false, seek only flushes the new track and reports the position.
                // resume() then starts it.
                seek(intent.getFloatExtra("progress", 0f));
                if (wasPlaying) resume();
            }
        } else if ("stop".equals(action)) {
            release();
            path = null;
            pcm = null;
            send(new Intent(ACTION_UI_RECEIVER).putExtra("EVENT_TYPE", FINISHED));
            stopSelf();
        }
        // The service is not restarted after the system kills it.
        return START_NOT_STICKY;
    }

    private boolean open(String path) {
        if (path == null) return false;
        // Same file with a live track: keep the decoded sound and the current position.
        if (path.equals(this.path) && track != null) return true;
        release();
        // Cleared first, so a failed decode leaves no path that a later call would treat as open.
        this.path = null;
        try {
            // Decoded at SAMPLE_RATE to match the track built below.
            pcm = new OggOpusDecoder(new File(path)).decode(SAMPLE_RATE);
        } catch (IOException e) {
            AppLogger.log(getClass(), "cannot play " + path + ": " + e);
            send(new Intent(ACTION_UI_RECEIVER).putExtra("EVENT_TYPE", FAILED));
            return false;
        }
        this.path = path;
        base = 0;
        written = 0;
        track = newTrack();
        return true;
    }

    // ear mode plays on the voice-call stream, which the phone sends to the earpiece
    private AudioTrack newTrack() {
        // At least one second of 16-bit mono, 16000 samples * 2 bytes = 32000 bytes, or the
        // platform minimum if that is larger.
        int size = Math.max(SAMPLE_RATE * 2, AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioTrack audioTrack = new AudioTrack(ear ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) audioTrack.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        return audioTrack;
    }

    private void resume() {
        if (playing) return;
        // Callers must open a track first.
        track.play();
        playing = true;
        send(new Intent(ACTION_UI_RECEIVER).putExtra("EVENT_TYPE", STARTED));
        // The first tick runs at once and fills the track before the next TICK.
        handler.post(tick);
    }

    private void pause() {
        handler.removeCallbacks(tick);
        track.pause();
        playing = false;
        send(new Intent(ACTION_UI_RECEIVER).putExtra("EVENT_TYPE", PAUSED));
    }

    private void seek(float progress) {
        track.pause();
        track.flush();
        // a whole millisecond at or after progress, so that the screen shows the progress it asked for
        long millis = (long) Math.ceil(Math.max(0f, Math.min(1f, progress)) * (pcm.length * 1000L / SAMPLE_RATE));
        base = (int) (millis * SAMPLE_RATE / 1000);
        written = 0;
        // A seek keeps the play state: a playing track restarts, a paused one stays paused.
        if (playing) track.play();
        sendProgress(base);
    }

    private void tick() {
        int head = track.getPlaybackHeadPosition();
        int left = pcm.length - base;
        // The end is reached once every remaining sample has been written and the head has played
        // them.
        if (written >= left && head >= left) {
            track.pause();
            track.flush();
            // The track stays open with base 0, so the next toggle plays from the start.
            playing = false;
            base = 0;
            written = 0;
            send(new Intent(ACTION_UI_RECEIVER).putExtra("EVENT_TYPE", FINISHED));
            return;
        }
        // Write the smaller of what is left and what keeps written LEAD * speed ahead of head.
        // Example at speed 1: the first tick writes 4800. After 100 ms, head is 1600, so 1600 more
        // are written.
        int count = Math.min(left - written, head + (int) (LEAD * speed) - written);
        if (count > 0) {
            // 16-bit PCM as bytes, two per sample, little-endian.
            byte[] bytes = new byte[count * 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, base + written, count);
            int done = track.write(bytes, 0, bytes.length);
            // Only the samples the track accepted are counted. A short or failed write, which
            // returns a negative code, is resumed from the same place on the next tick.
            if (done > 0) written += done / 2;
        }
        // The head cannot pass what was written, so the reported position is the lower of the two.
        sendProgress(base + Math.min(head, written));
        // Keeps polling until the end, pause() or release() removes it.
        handler.postDelayed(tick, TICK);
    }

    private void sendProgress(int sample) {
        // Position and duration are both in milliseconds.
        send(new Intent(ACTION_UI_RECEIVER).putExtra("EVENT_TYPE", PROGRESS)
                .putExtra("PLAY_PROGRESS_POSITION", sample * 1000L / SAMPLE_RATE)
                .putExtra("PLAY_DURATION", pcm.length * 1000L / SAMPLE_RATE));
    }

    private void send(Intent intent) {
        // setPackage keeps the broadcasts inside this app.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    private void release() {
        handler.removeCallbacks(tick);
        playing = false;
        if (track != null) track.release();
        track = null;
    }

    @Override
    public void onDestroy() {
        release();
        // Ear mode switched the phone's audio mode, so it is put back to normal when the service
        // goes.
        if (ear) ((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        super.onDestroy();
    }
}
