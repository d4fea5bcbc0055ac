package it.mirko.transcriber.v3.activities.history;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Tells the RevealRunnable that its reveal has ended. The framework also calls onAnimationEnd
 * after a cancel, so this runs then too.
 */
class AnimationEndListener extends AnimatorListenerAdapter {

    private final RevealRunnable mRevealRunnable;

    AnimationEndListener(RevealRunnable revealRunnable) {
        mRevealRunnable = revealRunnable;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        mRevealRunnable.onRevealEnd();
    }
}
