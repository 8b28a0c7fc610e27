/*
 * Holds app-wide static state shared by the UI: parallel tab arrays, one ad request, the ad views
 * and the flags that decide where they appear. The helpers in AppUtils build each native and
 * banner ad with adRequest and place mainAd and bannerAd into containers. Some of their list,
 * playlist and grid insert methods add an ad only when the matching enabled flag is true.
 */
package com.garmerex.offline.mp3.music.ui;

import android.view.animation.AlphaAnimation;

import com.garmerex.andlocalmusic.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

public class Animations {
    public static final AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.5f);
    /**
     * Entries at the same index in tabTitles, tabIconsSelected and tabIcons describe one tab, so
     * the three arrays must keep the same length and order.
     */
    public static final String[] tabTitles = new String[]{"Songs", "Albums", "Artists", "Playlists", "Settings"};
    public static final int[] tabIconsSelected = new int[]{R.drawable.ic_song_click, R.drawable.ic_album_click,
            R.drawable.ic_artist_click, R.drawable.ic_playlist_click, R.drawable.ic_favorite_click};
    public static final int[] tabIcons = new int[]{R.drawable.ic_song, R.drawable.ic_album, R.drawable.ic_artist,
            R.drawable.ic_playlist, R.drawable.ic_favorite};
    public static int nativeAdCount;
    /**
     * Built once and reused for every ad load.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();
    public static AdView bannerAd;
    public static NativeExpressAdView mainAd;
    public static NativeExpressAdView exitAd;
    public static NativeExpressAdView listAdFirst;
    public static NativeExpressAdView listAdSecond;
    public static NativeExpressAdView playlistAd;
    public static NativeExpressAdView playlistAdAlt;
    public static NativeExpressAdView gridAd;
    public static boolean adsLoaded = false;
    public static boolean isAdEnabledO = false;
    public static boolean isListAdEnabled = false;
    public static boolean isListAdFirstEnabled = false;
    public static boolean isListAdSecondEnabled = false;
    public static boolean isPlaylistAdEnabled = false;
    public static boolean isPlaylistAltAdEnabled = false;
    public static boolean isAdEnabled = false;
    public static boolean isGridAdEnabled = false;
    /**
     * Counts the player screen's exits; the main screen shows an interstitial on resume when one
     * is pending and the count is a multiple of five.
     */
    public static int interstitialCounter;
    public static boolean interstitialPending;
    public static boolean headerAdPending;

}
