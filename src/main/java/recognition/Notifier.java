package recognition;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The recognition engine (Transcriber) as the background service (TranscriptionService) drives it: told the
 * notification id and the voice note's path, it starts the engine and hands its events on as the service's
 * notification events, under the notification id.
 */
public class Notifier implements Transcriber.Listener {

    public interface Listener {
        void onTextPartial(int progress, int count, String recognizedText, int id);

        void onTextComplete(String message, int id);

        void onTextCompleteCached(String message, int id);

        void onTextDeleted(int id);

        void onTextStopped(int id);

        void onTextReplay(String text, String text1, int id);

        void onTextDone(int id);

        void onTextFinal(String text, int id);

        void onTextResume(int id);

        void onTextTranslateStart(int id);
    }

    private final Context context;
    private Transcriber transcriber;
    private Listener listener;
    /**
     * The service's notification id. Every event goes out under it, not under the engine's own id,
     * which is the path's hash.
     */
    private int notificationId;
    private boolean showProgress;

    public Notifier(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    // the notifications are built by the service's UpdateManager: nothing is kept ongoing here
    public void setOngoing(boolean ongoing) {
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    // the path of the voice note: its transcription starts once the service has shown its foreground notification
    public void setPath(String path) {
        transcriber = new Transcriber(context);
        transcriber.setListener(this);
        // Posted rather than called, so start and its first listener calls run on the main thread
        // after setPath has returned.
        new Handler(Looper.getMainLooper()).post(() -> transcriber.start(path));
    }

    // the service shows the start itself (its foreground notification)
    @Override
    public void resetStatus(int id) {
    }

    // the last chunk's text is the complete one: it goes on even without progress
    @Override
    public void onChunkProgress(int progress, int total, String text, int id) {
        // With progress off, only the final chunk passes. For example, 3 of 3 goes on and 2 of 3
        // is dropped.
        if (showProgress || progress >= total) listener.onTextPartial(progress, total, text, notificationId);
    }

    @Override
    public void onTranscriptionUpdate(String text, int id) {
        // One-chunk and several-chunk results both end as onTextComplete under notificationId; the
        // engine's id is ignored.
        listener.onTextComplete(text, notificationId);
    }

    @Override
    public void onTranscriptionComplete(String text, int id) {
        listener.onTextComplete(text, notificationId);
    }

    @Override
    public void onTranscriptionFinished(String text, String filePath, int id) {
        // Only frees the engine's files, because the text already went out through
        // onTranscriptionUpdate or onTranscriptionComplete.
        transcriber.release();
    }

    @Override
    public void onServerDown(int id) {
        transcriber.release();
        listener.onTextStopped(notificationId);
    }

    @Override
    public void onNoConnection(int id) {
        // The engine reports this before any WAV is written or request sent, so nothing is
        // released.
        listener.onTextStopped(notificationId);
    }

    @Override
    public void onNoResponse(int id) {
        transcriber.release();
        listener.onTextStopped(notificationId);
    }

    @Override
    public void onTimeout(int id) {
        transcriber.release();
        listener.onTextStopped(notificationId);
    }

    @Override
    public void onLanguageUnsupported() {
        listener.onTextStopped(notificationId);
    }

    @Override
    public void onFileTooLong(int maxSeconds) {
        // The duration check comes before decoding, so no WAV or chunks exist yet.
        listener.onTextStopped(notificationId);
    }

    // the voice note is gone or unreadable
    @Override
    public void onFatalError(String errorMessage) {
        transcriber.release();
        // A missing or unreadable note is shown as deleted rather than stopped.
        listener.onTextDeleted(notificationId);
    }
}
