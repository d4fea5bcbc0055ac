package it.mirko.transcriber.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells how far it scrolled, up to a maximum toolbar elevation.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollListener {
        void onScrollChanged(int scrollY);
    }

    public interface ElevationListener {
        void onElevationChanged(int elevation);
    }

    private ScrollListener scrollListener;
    private int maxElevation;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Until this is called maxElevation is 0, so the listener is told at most 0.
     */
    public void setMaxElevation(int maxElevation) {
        this.maxElevation = maxElevation;
    }

    public void setOnScrollChangedListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener gets the scroll offset capped at maxElevation. Past that point it keeps
        // getting maxElevation.
        if (scrollListener != null) scrollListener.onScrollChanged(Math.min(t, maxElevation));
    }
}
