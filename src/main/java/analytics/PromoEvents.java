package analytics;

import android.content.Context;

import logging.AppLogger;

/**
 * Clicks on the promoted apps of the settings screen.
 */
public class PromoEvents {

    /**
     * The context is not used. The click is only logged.
     */
    public static void ruppuClicked(Context context) {
        AppLogger.log(PromoEvents.class, "promo click: ruppu");
    }

    public static void trimVocalClicked(Context context) {
        AppLogger.log(PromoEvents.class, "promo click: trim vocal");
    }
}
