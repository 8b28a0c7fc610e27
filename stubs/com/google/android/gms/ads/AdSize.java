// Stand-in for the Google Mobile Ads SDK, which is not served here: the size an ad view asks for,
// in dp; no ad ever fills it.
package com.google.android.gms.ads;

/**
 * An ad's width and height in dp, or FULL_WIDTH and AUTO_HEIGHT.
 */
public class AdSize {
    /**
     * A width that fills the screen, and a height that fits the screen's height.
     */
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    /**
     * A banner as wide as the screen, its height fitted to the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    /**
     * Takes any size, whereas the SDK rejects invalid ones.
     */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
