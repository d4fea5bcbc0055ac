package storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import logging.AppLogger;

/**
 * Copies a shared audio file (a content or file uri) into the app's temporary audio folder.
 */
public class UriFileCopier {

    // the app's temporary audio files (the app's cache folder on a phone); FileCleaner empties it
    static File getDirectory() {
        // Rebuilt from java.io.tmpdir on each call. FileCleaner reads the same path, so both
        // change together.
        return new File(System.getProperty("java.io.tmpdir"), "notes");
    }

    public File copy(Uri uri, Context context, String extension) {
        File directory = getDirectory();
        directory.mkdirs();
        // The extension is appended as given, so it needs its dot, such as ".ogg".
        File out = new File(directory, "note" + System.currentTimeMillis() + extension);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) os.write(buffer, 0, n);
            return out;
        } catch (Exception e) {
            AppLogger.log(getClass(), "copy failed: " + e);
            return null;
        }
    }

    public File create(Uri uri, Context context, String extension) {
        return copy(uri, context, extension);
    }

    // the first release: the shared note copied as .ogg, and the .wav it is converted into beside it
    private File inputFile;

    public File createInputFile(Uri uri, Context context) {
        inputFile = copy(uri, context, ".ogg");
        return inputFile;
    }

    public File getOutputFile() {
        // Needs a successful createInputFile first. For example, note123.ogg becomes note123.wav
        // in the same folder.
        return new File(inputFile.getParentFile(), inputFile.getName().replace(".ogg", ".wav"));
    }
}
