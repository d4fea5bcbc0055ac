package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one settings store: one SharedPreferences, one key per setting.
 */
public class DeviceInfo {
    private final Context context;
    private final SharedPreferences preferences;

    public DeviceInfo(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    // Theme: 0 light, 1 dark, 2 follow the system
    public int getThemeMode() {
        return preferences.getInt("theme_mode", 2);
    }

    public void setThemeMode(int mode) {
        preferences.edit().putInt("theme_mode", mode).apply();
    }
}
