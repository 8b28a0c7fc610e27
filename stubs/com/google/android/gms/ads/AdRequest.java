// Stand-in for the Google Mobile Ads SDK, which is not served here: an ad request carries nothing,
// since no ad service answers it; every load made with it reports no fill.
package com.google.android.gms.ads;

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
     * Builds an {@link AdRequest}.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
