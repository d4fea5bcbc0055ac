package anim;

import android.view.animation.PathInterpolator;

/**
 * Eases a view in: fast at the start, slow at the end.
 */
public class EnterInterpolator extends PathInterpolator {

    public EnterInterpolator() {
        // Control points (0,0) and (0.2,1): the curve rises steeply at once and flattens towards
        // the end.
        super(0f, 0f, 0.2f, 1f);
    }
}
