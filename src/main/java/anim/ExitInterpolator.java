package anim;

import android.view.animation.PathInterpolator;

/**
 * Eases a view out: slow at the start, fast at the end.
 */
public class ExitInterpolator extends PathInterpolator {

    public ExitInterpolator() {
        // Control points (0.4,0) and (1,1): the curve stays flat first and steepens towards the
        // end.
        super(0.4f, 0f, 1f, 1f);
    }
}
