// Stand-in for the Google Mobile Ads SDK, which is not served here: the size an ad view asks for,
// in dp; no ad ever fills it.
package com.google.android.gms.ads;

/**
 * An ad's width and height in dp.
 */
public class AdSize {
    /**
     * The standard 320x50 banner.
     */
    public static final AdSize g = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
