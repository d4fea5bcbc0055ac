package audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

import storage.UriFileCopier;

/**
 * Finds the newest WhatsApp voice note (when a screen is opened without one) and hands a copy of it to the callback.
 */
public class AudioLoader {

    public interface Callback {
        void loadFile(String file, String name, Bitmap thumbnail);

        void onFileNotFound(String msg);

        void onNoPermission();
    }

    // the earlier PlayerActivity's names: onFileReady for loadFile, and its hook for a note it cannot play
    public interface PermissionCallback extends Callback {
        void onFileReady(String path, String fileName, Bitmap thumb);

        void onNotSupported();

        /**
         * A PermissionCallback implements only onFileReady. load always calls loadFile, which
         * lands there.
         */
        default void loadFile(String file, String name, Bitmap thumbnail) {
            onFileReady(file, name, thumbnail);
        }
    }

    private static final String[] FOLDERS = {
            "WhatsApp/Media/WhatsApp Voice Notes",
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes"
    };

    private final Context context;
    private Callback callback;
    /**
     * This starts at 0, and every file modified later fails the check, so set it before load.
     */
    private long timestamp;

    public AudioLoader(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    // only notes saved up to this time count
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void load() {
        // From Android 13 (TIRAMISU), audio is read under READ_MEDIA_AUDIO. Older versions use
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            callback.onNoPermission();
            return;
        }
        // One newest note is kept across both folders, not one per folder.
        File newest = null;
        for (String folder : FOLDERS) {
            newest = newest(new File(Environment.getExternalStorageDirectory(), folder), newest);
        }
        // the screen deletes its file when it closes: it gets a copy, never the note itself
        File copy = newest == null ? null : new UriFileCopier().copy(Uri.fromFile(newest), context, ".opus");
        if (copy == null) {
            callback.onFileNotFound("no voice note found");
        } else {
            // The path is the copy's and the name is the original note's. No thumbnail is passed.
            callback.loadFile(copy.getAbsolutePath(), newest.getName(), null);
        }
    }

    private File newest(File folder, File newest) {
        File[] files = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder. The search goes on with what
        // was already found.
        if (files == null) return newest;
        // Subfolders are searched recursively. Only .opus files up to timestamp count, and on
        // equal times the first one found is kept.
        for (File file : files) {
            if (file.isDirectory()) {
                newest = newest(file, newest);
            } else if (file.getName().endsWith(".opus") && file.lastModified() <= timestamp
                    && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        return newest;
    }
}
