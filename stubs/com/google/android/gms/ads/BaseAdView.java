// Stand-in for the Google Mobile Ads SDK, which is not served here: the part both ad views
// share. An ad service is not rebuilt, so a load never fills: it reports no fill to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty frame that would show an ad of the given size and unit. Loading reports no fill
 * (error 3) to the listener, posted on the main thread rather than delivered inside the call, so
 * a listener set right after loadAd still receives it.
 */
abstract class BaseAdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    BaseAdView(Context context) {
        super(context);
    }

    BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads with size or unit unset, whereas the SDK throws.
     */
    public void loadAd(AdRequest request) {
        request.reportNoFill(adListener);
    }
}
