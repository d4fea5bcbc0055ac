package storage;

import java.io.File;

/**
 * Deletes the app's temporary audio files.
 */
public class FileCleaner {

    public void deleteAll() {
        File[] files = UriFileCopier.getDirectory().listFiles();
        if (files == null) return;
        for (File file : files) {
            // Failures are ignored, and a subfolder that is not empty stays.
            file.delete();
        }
    }
}
