package it.mirko.transcriber.v3.activities.history;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;

import it.mirko.transcriber.R;

/**
 * Plays a circular reveal or hide on the given view, centred on the toolbar's action icon. A hide
 * also leaves the view invisible once it ends.
 */
class RevealRunnable implements Runnable {

    private final View mRevealView;
    private final boolean mIsShow;
    private final HistoryActivity2 mActivity;

    RevealRunnable(HistoryActivity2 activity, View revealView, boolean isShow) {
        mActivity = activity;
        mRevealView = revealView;
        mIsShow = isShow;
    }

    @Override
    public void run() {

        // Alpha is forced to 1 in both directions, so the circular clip is the only visible
        // transition.
        mRevealView.setAlpha(1f);

        // size of the action icon
        int fabSize = mActivity.getResources().getDimensionPixelSize(R.dimen.action_size);

        int fabPadding = mActivity.getResources().getDimensionPixelSize(R.dimen.action_overflow_size);

        // Calculate the center of the hidden icon
        int originalCenterX = mActivity.mainToolbar.getWidth() - (fabSize - fabSize / 2) - fabPadding;
        int originalCenterY = mActivity.mainToolbar.getHeight() / 2;

        // Now calculate the distance from the center of the hidden icon and the bottom of the revealed view
        int listRadius = (int) Math.hypot(originalCenterX, mRevealView.getHeight() - originalCenterY);

        int startRadius = mIsShow ? 0 : listRadius;
        int endRadius = mIsShow ? listRadius : 0;

        Animator animation = ViewAnimationUtils.createCircularReveal(mRevealView,
                originalCenterX, originalCenterY, startRadius, endRadius);

        animation.addListener(new AnimationEndListener(this));

        animation.setDuration(300);
        animation.start();
    }

    // the hidden view stays out of the way once its reveal has closed
    void onRevealEnd() {
        if (!mIsShow) mRevealView.setVisibility(View.INVISIBLE);
    }
}
