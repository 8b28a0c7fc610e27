// Stand-in for the Google Mobile Ads SDK, which is not served here: the callbacks of an ad's
// life. Since the stand-in never fills, only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

/**
 * Receives an ad's events. Each callback does nothing unless overridden.
 */
public abstract class AdListener {
    /**
     * An ad was loaded.
     */
    public void onAdLoaded() {
    }

    /**
     * A shown ad was closed.
     */
    public void onAdClosed() {
    }

    /**
     * A load ended without an ad; errorCode 3 means no ad was available.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
