package logging;

import android.util.Log;

import it.mirko.transcriber.v3.core.TranscriberCore;

public class AppLogger {
    // the switch is TranscriberCore.loggingEnabled (the earlier screens set it there)
    public static void log(Class<?> source, String message) {
        // With the switch off nothing is logged. The tag is the source class's simple name.
        if (TranscriberCore.loggingEnabled) Log.d(source.getSimpleName(), message);
    }
}
