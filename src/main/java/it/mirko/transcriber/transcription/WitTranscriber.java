package it.mirko.transcriber.transcription;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.List;

import it.mirko.transcriber.common.connection.TranscriptionResult;
import it.mirko.transcriber.common.connection.Wit;
import prefs.DeviceInfo;

/**
 * Sends the chunks of a voice note to the speech server (Wit) and tells the listener the text.
 * The result is the text, " ??? " when the server heard no words, or null when it could not be reached.
 */
public class WitTranscriber implements Parcelable, Wit.ResultListener {

    // the first release's screen names its callbacks one way, its service the other
    public interface TranscriptionListener {
        /**
         * The two names bridge each other. An implementer overrides either
         * onTextResult/onTextUpdate or these two. If it overrides this one, onTextResult is not
         * called.
         */
        default void onTranscriptionResult(String transcription) {
            onTextResult(transcription);
        }

        default void onProgress(int now, int total, String progressPartial) {
            onTextUpdate(now, total, progressPartial);
        }

        default void onTextResult(String result) {
        }

        default void onTextUpdate(int done, int total, String text) {
        }
    }

    private final String token;
    private List<File> files;
    private TranscriptionListener listener;
    private Wit wit;
    private boolean done;

    public WitTranscriber(String token) {
        this.token = token;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public void setChunks(List<File> chunks) {
        setFiles(chunks);
    }

    // the listener is the screen or the service that asked: its settings give the server and the sample rate
    public void setListener(TranscriptionListener listener) {
        this.listener = listener;
    }

    public void start() {
        // The listener must be a Context, such as the screen or the service. setListener has to
        // come before start, because its settings are read here.
        DeviceInfo settings = new DeviceInfo((Context) listener);
        wit = new Wit(token);
        wit.setServer(settings.getSpeechServer());
        wit.setSampleRate(settings.getSampleRate());
        // Files from setFiles/setChunks must be set before start.
        wit.addFiles(files);
        wit.setListener(this);
        wit.start();
    }

    public void stop() {
        done = true;
        if (wit != null) {
            wit.cancel();
        }
    }

    // the first answer that ends the transcription wins
    private void finish(String text) {
        // Only the first ending counts. Later endings, and any that come after stop(), are
        // dropped.
        if (done) return;
        // done is set and the request cancelled before the listener hears of it. A late callback
        // from Wit that the listener's reaction sets off is then ignored.
        stop();
        listener.onTranscriptionResult(text);
    }

    @Override
    public void onSuccess(TranscriptionResult result) {
        finish(result.getText());
    }

    @Override
    public void onPartialResult(TranscriptionResult result) {
        // Progress that arrives after the end or after stop() is not passed on.
        if (!done) listener.onProgress(result.getIndex(), result.getTotal(), result.getText());
    }

    @Override
    public void onUnintelligible(TranscriptionResult result) {
        finish(" ??? ");
    }

    @Override
    public void onTimeout(TranscriptionResult result) {
        finish(null);
    }

    @Override
    public void onNoResult(TranscriptionResult result) {
        finish(null);
    }

    @Override
    public void onNoServer(TranscriptionResult result) {
        finish(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the token travels. After unparcelling, the files and the listener must be set again
        // before start.
        dest.writeString(token);
    }

    public static final Parcelable.Creator<WitTranscriber> CREATOR = new Parcelable.Creator<WitTranscriber>() {
        @Override
        public WitTranscriber createFromParcel(Parcel in) {
            return new WitTranscriber(in.readString());
        }

        @Override
        public WitTranscriber[] newArray(int size) {
            return new WitTranscriber[size];
        }
    };
}
