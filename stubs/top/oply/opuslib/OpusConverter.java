/*
 * Part of the stand-in for OpusLib (top.oply.opuslib, not served by any registry here): converts an Ogg Opus
 * voice note to a 16-bit mono WAV file with OggOpusDecoder, off the main thread, and tells its listener
 * 3002 (started), 3001 (finished) or 3003 (failed) on the main thread.
 */
package top.oply.opuslib;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

public class OpusConverter {
    public static final int CONVERT_FINISHED = 3001;
    public static final int CONVERT_STARTED = 3002;
    public static final int CONVERT_FAILED = 3003;

    private static OpusConverter instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OpusConversionListener listener;

    public static synchronized OpusConverter getInstance() {
        if (instance == null) instance = new OpusConverter();
        return instance;
    }

    public void setListener(OpusConversionListener listener) {
        this.listener = listener;
    }

    /** Options as OpusLib takes them: "--rate N" gives the WAV's sample rate (16000 when absent). */
    public void convert(String input, String output, String options) {
        String[] words = options == null ? new String[0] : options.trim().split("\\s+");
        int rate = 16000;
        for (int i = 0; i + 1 < words.length; i++) {
            if (words[i].equals("--rate")) rate = Integer.parseInt(words[i + 1]);
        }
        int sampleRate = rate;
        new Thread(() -> {
            post(CONVERT_STARTED);
            try {
                new OggOpusDecoder(new File(input)).decodeToWav(new File(output), sampleRate);
                post(CONVERT_FINISHED);
            } catch (IOException | RuntimeException e) {
                post(CONVERT_FAILED);
            }
        }).start();
    }

    private void post(int event) {
        handler.post(() -> {
            if (listener != null) listener.onEvent(event);
        });
    }
}
