package lib.core.shared.ads;

import android.content.Context;

import logging.AppLogger;
import prefs.DeviceInfo;

/**
 * One place of a screen where a native ad may stand: open while the screen runs and the user is not premium.
 */
public class AdsSpaceHelper {

    public enum AdsSpaceType {
        SPACE_ONBOARDING, SPACE_TRANSCRIPTION
    }

    private final Context context;
    private final AdsSpaceType type;
    private boolean open = true;

    public AdsSpaceHelper(Context context, AdsSpaceType type) {
        this.context = context;
        this.type = type;
    }

    public boolean isOpen() {
        // Premium is read on every call, so a purchase closes the space at once.
        return open && !new DeviceInfo(context).isAdFree();
    }

    /**
     * There is no reopening. After pause or destroy this helper stays closed.
     */
    public void pause() {
        open = false;
    }

    public void destroy() {
        open = false;
        AppLogger.log(getClass(), "closed " + type);
    }

    public void release() {
        destroy();
    }
}
