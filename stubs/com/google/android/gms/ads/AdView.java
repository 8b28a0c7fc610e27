// Stand-in for the Google Mobile Ads SDK, which is not served here: a banner ad view, made in code or
// inflated from a layout. An ad service is not rebuilt, so it never fills: a load reports no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stays empty; see {@link BaseAdView} for how a load ends.
 */
public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
