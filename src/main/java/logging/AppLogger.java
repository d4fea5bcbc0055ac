package logging;

import android.util.Log;

public class AppLogger {
    public static boolean enabled = true;

    public static void log(Class<?> source, String message) {
        if (enabled) Log.d(source.getSimpleName(), message);
    }
}
