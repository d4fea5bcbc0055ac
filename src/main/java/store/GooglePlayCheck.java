package store;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the Play Store, which the subscription needs, is installed.
 */
public class GooglePlayCheck {

    public static boolean isAvailable(Context context) {
        try {
            // Flags 0 is enough, because only whether the package is installed matters.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
