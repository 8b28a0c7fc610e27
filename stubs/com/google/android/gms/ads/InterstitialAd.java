// Stand-in for the Google Mobile Ads SDK, which is not served here: a full-screen ad. An ad
// service is not rebuilt, so it never fills: a load reports no fill and nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Loading reports no fill (error 3) to the listener, posted on the main thread; so the ad is
 * never loaded and showing it does nothing.
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    /**
     * The context would host the full-screen ad; as none is ever shown, it is not kept.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        request.reportNoFill(adListener);
    }

    /**
     * Whether an ad is loaded and ready to show: never, as no load fills.
     */
    public boolean isLoaded() {
        // Always false here, whereas the SDK returns true once a load fills.
        return false;
    }

    /**
     * Shows the loaded ad. None is ever loaded, so nothing appears and no listener is called.
     */
    public void show() {
    }
}
