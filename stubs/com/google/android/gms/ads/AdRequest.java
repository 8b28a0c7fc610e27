// Stand-in for the Google Mobile Ads SDK, which is not served here: an ad request carries nothing,
// since no ad service answers it; every load made with it reports no fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * The request every load is made with. It holds no targeting, as nothing ever serves it.
 */
public class AdRequest {
    /**
     * The error code a load reports when no ad was available for it.
     */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Reports no fill to the listener, when there is one, posted on the main thread rather than
     * delivered inside the load, so a listener set right after loadAd still receives it.
     */
    void reportNoFill(final AdListener listener) {
        // Every load reports no fill, unlike the SDK, which requests an ad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * Builds an {@link AdRequest}.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
