package service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;

/**
 * Starts the background transcription (TranscriptionService, "action_background") of a voice note.
 */
public class TranscriptionLauncher {
    private String languages;
    private boolean autoSave;

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void launch(Context context, String audioPath, Uri source) {
        Intent intent = new Intent("action_background");
        // The service is named by a string, so renaming or moving it breaks this without a compile
        // error.
        intent.setClassName(context, "it.mirko.transcriber.v2.services.TranscriptionService");
        // Milliseconds modulo Integer.MAX_VALUE fit the int range and are never negative.
        intent.putExtra("extra_id", (int) (System.currentTimeMillis() % Integer.MAX_VALUE));
        intent.putExtra("extra_translate", languages);
        intent.putExtra("extra_save", autoSave);
        intent.putExtra("extra_path", audioPath);
        intent.setData(source);
        // A foreground start obliges the service to call startForeground soon after.
        ContextCompat.startForegroundService(context, intent);
    }
}
