package recognition;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import it.mirko.transcriber.audio.chunks.AudioChunker;
import it.mirko.transcriber.common.connection.TranscriptionResult;
import it.mirko.transcriber.common.connection.Wit;
import logging.AppLogger;
import prefs.DeviceInfo;
import tasks.TaskRunner;
import top.oply.opuslib.OggOpusDecoder;

/**
 * The transcription engine: voice note (Ogg Opus) -> WAV -> chunks -> speech server (Wit) -> listener.
 */
public class Transcriber implements Wit.ResultListener {

    public interface Listener {
        // a transcription starts: show the progress
        void resetStatus(int id);

        void onChunkProgress(int progress, int total, String text, int id);

        // the text of a note sent in one chunk
        void onTranscriptionUpdate(String text, int id);

        // the text of a note sent in several chunks
        void onTranscriptionComplete(String text, int id);

        void onTranscriptionFinished(String text, String filePath, int id);

        // the speech server did not answer or refused the token
        void onServerDown(int id);

        void onNoConnection(int id);

        // the speech server heard no words
        void onNoResponse(int id);

        void onTimeout(int id);

        // no speech server token for the chosen language
        void onLanguageUnsupported();

        void onFileTooLong(int maxSeconds);

        // the note could not be read
        void onFatalError(String errorMessage);
    }

    // the earlier TranscriberActivity's names of the callbacks above
    public interface TranscriptionEngineListener extends Listener {
        void showStatus(int requestCode);

        void onProgressUpdate(int progress, int total, String intermediateValue, int requestCode);

        void onResultReady(String finalResult, int requestCode);

        void onPartialResult(String partialResult, int requestCode);

        void onReady();

        void showNoServerError(int requestCode);

        void onNotSupported();

        void shareAndFinish(String text);

        default void resetStatus(int id) {
            showStatus(id);
        }

        default void onChunkProgress(int progress, int total, String text, int id) {
            onProgressUpdate(progress, total, text, id);
        }

        default void onTranscriptionUpdate(String text, int id) {
            onResultReady(text, id);
        }

        default void onTranscriptionComplete(String text, int id) {
            onPartialResult(text, id);
        }

        default void onTranscriptionFinished(String text, String filePath, int id) {
            onReady();
        }

        default void onServerDown(int id) {
            showNoServerError(id);
        }

        default void onLanguageUnsupported() {
            onNotSupported();
        }

        default void onFatalError(String errorMessage) {
            shareAndFinish(errorMessage);
        }
    }

    /**
     * The chunk length in milliseconds given to AudioChunker.
     */
    static final int CHUNK_MS = 20000;
    /**
     * Notes longer than this (300 s = 300000 ms) are refused before decoding.
     */
    static final int MAX_SECONDS = 300;

    private final Context context;
    private final DeviceInfo preferences;
    private Listener listener;
    private boolean verbose;
    private boolean adsEnabled;
    private Wit wit;
    private AudioChunker chunker;
    private File wavFile;
    private String error;
    private boolean done;
    private int id;

    public Transcriber(Context context) {
        this.context = context;
        this.preferences = new DeviceInfo(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    // ads enabled: the screen is told ("local_ad") that it may show one while the note is transcribed
    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public void start(String audioPath) {
        File note = new File(audioPath);
        // The same path always gives the same id, which is also the Wit stream id.
        id = audioPath.hashCode();
        listener.resetStatus(id);
        // The checks run in this order: token, network, then the ad broadcast. An unsupported
        // language is reported even when offline.
        String token = preferences.getSpeechToken(preferences.getLanguageCode());
        if (token == null) {
            listener.onLanguageUnsupported();
            return;
        }
        if (!isNetworkAvailable()) {
            listener.onNoConnection(id);
            return;
        }
        if (adsEnabled) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("local_ad"));
        }
        // The WAV goes in the cache folder, named after the note: note123.ogg becomes note123.wav.
        // release also clears a folder named note123 beside it.
        wavFile = new File(context.getCacheDir(), note.getName().replace(".ogg", "") + ".wav");
        // prepare runs on TaskRunner's background thread, and send runs back on the main thread
        // with its result, which is null on any failure.
        new TaskRunner().runAsync(() -> prepare(note), chunks -> send(chunks, token));
    }

    private List<File> prepare(File note) {
        try {
            OggOpusDecoder decoder = new OggOpusDecoder(note);
            // Returns null while chunker is still null, which send reads as too long.
            if (decoder.getDurationMs() > MAX_SECONDS * 1000L) {
                return null;
            }
            decoder.decodeToWav(wavFile, preferences.getSampleRate());
            chunker = new AudioChunker(wavFile, CHUNK_MS);
            return chunker.split();
        } catch (IOException e) {
            error = e.getMessage();
            return null;
        }
    }

    private void send(List<File> chunks, String token) {
        // done is already set when release ran before the background work ended, so nothing is
        // sent.
        if (done) {
            return;
        }
        // error and chunker are tested before the plain null check, because null chunks with a
        // chunker set means reading failed after decoding.
        if (error != null || (chunks == null && chunker != null)) {
            done = true;
            listener.onFatalError(error != null ? error : "cannot read " + wavFile);
            return;
        }
        if (chunks == null) {
            done = true;
            listener.onFileTooLong(MAX_SECONDS);
            return;
        }
        if (verbose) AppLogger.log(getClass(), chunks.size() + " chunks");
        wit = new Wit(token);
        wit.setServer(preferences.getSpeechServer());
        // The rate comes from the chunker, that is the WAV as written.
        wit.setSampleRate(chunker.getSampleRate());
        wit.setStreamId(id);
        wit.addFiles(chunks);
        wit.setListener(this);
        wit.start();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // the first answer that ends the transcription wins; the others are dropped
    private boolean end() {
        // done is set before cancel, so answers arriving during or after cancel are dropped.
        if (done) return false;
        done = true;
        wit.cancel();
        return true;
    }

    @Override
    public void onSuccess(TranscriptionResult result) {
        if (!end()) return;
        String text = result.getText();
        // More than one chunk goes to onTranscriptionComplete and a single chunk to
        // onTranscriptionUpdate; onTranscriptionFinished follows either.
        if (result.getTotal() > 1) {
            listener.onTranscriptionComplete(text, id);
        } else {
            listener.onTranscriptionUpdate(text, id);
        }
        listener.onTranscriptionFinished(text, wavFile.getAbsolutePath(), id);
    }

    @Override
    public void onPartialResult(TranscriptionResult result) {
        // Progress after the end is dropped, and progress never ends the transcription itself.
        if (done) return;
        listener.onChunkProgress(result.getIndex(), result.getTotal(), result.getText(), id);
    }

    @Override
    public void onTimeout(TranscriptionResult result) {
        if (end()) listener.onTimeout(id);
    }

    @Override
    public void onUnintelligible(TranscriptionResult result) {
        if (end()) listener.onNoResponse(id);
    }

    @Override
    public void onNoResult(TranscriptionResult result) {
        // No result and no server both report the server as down.
        if (end()) listener.onServerDown(id);
    }

    @Override
    public void onNoServer(TranscriptionResult result) {
        if (end()) listener.onServerDown(id);
    }

    public void release() {
        // done is set first, so a pending send does nothing and later Wit answers are dropped.
        done = true;
        if (wit != null) {
            wit.cancel();
        }
        if (wavFile != null) {
            // The chunk folder is the WAV's name without .wav, next to it.
            File folder = new File(wavFile.getParentFile(), wavFile.getName().replace(".wav", ""));
            File[] chunks = folder.listFiles();
            if (chunks != null) {
                for (File chunk : chunks) chunk.delete();
            }
            // Deleted after its files, because File.delete fails on a folder that is not empty.
            folder.delete();
            wavFile.delete();
        }
    }
}
