package ads;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import it.mirko.transcriber.R;
import logging.AppLogger;

/**
 * Loads a native ad and binds it into a container. The ads SDK is a stand-in that never fills,
 * so the listeners are only told when an ad arrives.
 */
public class NativeAdLoader {

    /**
     * A no-op default, so a caller implements only what it uses. load never reaches a listener.
     */
    public interface Listener {
        default void onAdLoaded(NativeAd nativeAd) {
        }
    }

    // the earlier PreActivity: told when the ad shown over it is over
    public interface AdListener extends Listener {
        /**
         * show(Activity) calls this at once, because it has no ad to display.
         */
        void onAdCompleted();
    }

    public interface OnAdLoadedListener {
        void onAdLoaded(NativeAd nativeAd);
    }

    private final Context context;
    private Listener listener;
    private OnAdLoadedListener onAdLoadedListener;
    private lib.core.shared.ads.AdsSpaceHelper space;
    /**
     * While false, load returns before doing anything. It is true until setEnabled(false).
     */
    private boolean enabled = true;

    public NativeAdLoader(Context context) {
        this.context = context;
    }

    // an ad for one space of a screen, shown in container (the stand-in never fills it)
    public NativeAdLoader(Context context, lib.core.shared.ads.AdsSpaceHelper space, ViewGroup container) {
        // The container is not kept. bindAd takes its container on each call.
        this(context);
        this.space = space;
    }

    public NativeAdLoader(Context context, lib.core.shared.ads.AdsSpaceHelper space) {
        this(context, space, null);
    }

    // the earlier player and transcriber: adContainer is the banner's place, which the stand-in never fills
    public NativeAdLoader(Context context, lib.core.shared.ads.AdsSpaceHelper space, ViewGroup container, ViewGroup adContainer) {
        // adContainer is not kept.
        this(context, space, container);
    }

    // shows the ad over the activity; the stand-in has none, so an AdListener activity is told at once it is over
    public void show(Activity activity) {
        // This is logged for every activity. Only an AdListener activity is told that the ad is
        // over.
        AppLogger.log(getClass(), "no ad to show");
        if (activity instanceof AdListener) {
            ((AdListener) activity).onAdCompleted();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void init() {
        prepare();
    }

    // nothing is held between loads: the stand-in never delivers an ad
    public void prepare() {
    }

    public void reset() {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOnAdLoadedListener(OnAdLoadedListener onAdLoadedListener) {
        this.onAdLoadedListener = onAdLoadedListener;
    }

    public void load() {
        // Nothing loads when disabled, or when a space is set and closed. With no space, only
        // enabled counts.
        if (!enabled || (space != null && !space.isOpen())) return;
        // the ads stand-in has no inventory: no ad is delivered
        AppLogger.log(getClass(), "no native ad available");
    }

    public void loadAd() {
        load();
    }

    public void bindAd(NativeAd ad, ViewGroup container) {
        // Inflated with attachToRoot false, so the view is attached only once, by addView below.
        NativeAdView adView = (NativeAdView) LayoutInflater.from(context).inflate(R.layout.admob_native_history, container, false);
        TextView headline = adView.findViewById(R.id.ad_headline);
        headline.setText(ad.getHeadline());
        adView.setHeadlineView(headline);
        // The headline view is registered before setNativeAd binds the ad to the view.
        adView.setNativeAd(ad);
        // After this call the container holds only this ad view, and any ad bound earlier is gone.
        container.removeAllViews();
        container.addView(adView);
    }

    /**
     * populate, show and showAd are other names for bindAd.
     */
    public void populate(NativeAd ad, ViewGroup container) {
        bindAd(ad, container);
    }

    public void show(NativeAd ad, ViewGroup container) {
        bindAd(ad, container);
    }

    public void showAd(NativeAd ad, ViewGroup container) {
        bindAd(ad, container);
    }
}
