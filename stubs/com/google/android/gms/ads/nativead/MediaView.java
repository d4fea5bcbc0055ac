/* Stand-in for the Google Mobile Ads SDK: see MobileAds. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No effect here, unlike the SDK's image scaling.
     */
    public void setImageScaleType(ImageView.ScaleType scaleType) {
    }
}
