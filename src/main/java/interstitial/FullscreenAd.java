package interstitial;

import android.app.Activity;
import android.app.Application;

import logging.AppLogger;

/**
 * A full-screen ad (app-open or interstitial) loaded when the app starts and shown once by the next screen.
 * The ads SDK is a stand-in that never fills, so there is never an ad to show.
 */
public class FullscreenAd {

    /**
     * Nothing is loaded. Construction only logs.
     */
    public FullscreenAd(Application application) {
        AppLogger.log(getClass(), "no full-screen ad available");
    }

    public void show(Activity activity) {
        // activity must not be null, since its class name is logged. Nothing is shown and no
        // callback follows.
        AppLogger.log(getClass(), "nothing to show in " + activity.getClass().getSimpleName());
    }
}
