package com.garmerex.offline.mp3.music.ui;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.garmerex.andlocalmusic.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * Scale input time to input percentage
     *
     * @param percentage Percentage
     * @param micros     Time to be scale
     * @return scaled time
     */
    public static int scaleToMillis(int percentage, int micros) {
        // The value is divided by 1000, scaled and truncated, then multiplied back by 1000, so the
        // result is a whole multiple of 1000. Example: percentage 50, micros 7500 gives 7 * 0.5 =
        // 3.5, truncated to 3, so it returns 3000.
        int time = micros / 1000;
        return (int) ((time * (percentage / 100d))) * 1000;
    }

    /**
     * Convert dp to pixels according to device resolution
     *
     * @param input   dp
     * @param context Activity context
     */
    public static int dpToPx(int input, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by xdpi over 160. Example: xdpi 320 and input 10 give 20.
        return Math.round(input * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Calculate percentage
     *
     * @param obtained Obtained value
     * @param total    Total value
     * @return Percentage value
     */
    public static int percentage(long obtained, long total) {
        // Example: 25 of 200 gives 12. A total of 0 gives NaN or Infinity, which the int cast
        // turns into 0 or Integer.MAX_VALUE.
        return (int) ((obtained / (double) total) * 100);
    }

    /**
     * The row's view type: 1 when the element can be cast to an ad view, which includes a null
     * element; 0 for any other element or an index out of range.
     */
    public static int viewTypeAt(List<Object> list, int index) {
        try {
            NativeExpressAdView ad = (NativeExpressAdView) list.get(index);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }


    public static NativeExpressAdView createListAd(Activity activity) {
        return AppUtils.createNativeAd(activity, new AdSize(355, 80), R.string.admob_native_id_list_new);
    }

    private static NativeExpressAdView createNativeAd(Activity activity, AdSize adSize, int adUnitId) {
        NativeExpressAdView ad = new NativeExpressAdView(activity);
        ad.setAdSize(adSize);
        ad.setAdUnitId(activity.getResources().getString(adUnitId));
        // Loading starts as soon as the ad is created, before it is placed in any layout.
        ad.loadAd(Animations.adRequest);
        return ad;
    }

    /**
     * Create formated duration from time in milliseconds
     *
     * @param time Time in miilliseconds
     * @return Formated duration
     */
    public static String formatDuration(long time) {
        String formattedDuration;
        // Times under one second are shown as fractional seconds, for example 250 gives "0.25s".
        // Negative values also take this branch.
        if (time < 1000) {
            formattedDuration = time / 1000.0 + "s";
        } else if (time >= 1000 * 60 * 60) {
            long hours = TimeUnit.MILLISECONDS.toHours(time);
            time -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
            time -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(time);

            // Example: 3,725,000 ms becomes "01:02:05".
            formattedDuration = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
            time -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(time);

            // Example: 65,000 ms becomes "01:05".
            formattedDuration = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
        return formattedDuration;
    }

    public static String formatDurationText(String durationText) {
        // Throws NumberFormatException when the text is null or not a whole number.
        return formatDuration(Long.valueOf(durationText));
    }

    /**
     * Toggle state of keyboard
     *
     * @param activity Activity
     * @param show     Show keyboard
     */
    public static void toggleKeyboard(Activity activity, boolean show) {
        // A null activity makes this a no-op.
        if (activity != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show) {
                manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                manager.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
                activity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } else {
                // Hiding needs the focused view's window token. With nothing focused, only the
                // soft input mode changes.
                if (activity.getCurrentFocus() != null) {
                    manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
                activity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    /**
     * Show the main native ad in the container after a short delay
     *
     * @param container ViewGroup container
     */
    public static void showNativeAd(final ViewGroup container) {
        // The container is cleared at once, but the ad is added 300 ms later. The Handler needs a
        // Looper on the calling thread.
        container.removeAllViews();
        if (Animations.mainAd != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NativeExpressAdView ad = Animations.mainAd;
                    // A view can have only one parent, and addView throws if the ad still belongs
                    // to another container.
                    if (ad.getParent() != null) {
                        ((ViewGroup) ad.getParent()).removeView(ad);
                    }
                    ad.setVisibility(View.VISIBLE);
                    container.addView(ad);
                }
            }, 300);
        }
    }

    /**
     * Shows the same main ad as showNativeAd, with the same 300 ms delay.
     */
    public static void showNativeAdAlt(final ViewGroup container) {
        container.removeAllViews();
        if (Animations.mainAd != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NativeExpressAdView ad = Animations.mainAd;
                    if (ad.getParent() != null) {
                        ((ViewGroup) ad.getParent()).removeView(ad);
                    }
                    ad.setVisibility(View.VISIBLE);
                    container.addView(ad);
                }
            }, 300);
        }
    }

    /**
     * Insert ads in list at regular intervals
     *
     * @param list List to which ads will be inserted
     */
    public static void insertListAds(List<Object> list) {
        // Example with 12 items: ads go in at index 5 and then 11, so there are five items before
        // each ad. The first and second ad views alternate, and the same view objects are reused.
        // Lists of five or fewer get one ad at the end.
        if (list.size() > 5) {
            int nextAdPosition = 5;
            int incrementalIndex = 0; //this is to handle change of index in list after ad insertion
            int adCounter = 1;
            do {
                if (nextAdPosition + incrementalIndex <= list.size()) {
                    if (adCounter == 1) {
                        list.add(nextAdPosition + incrementalIndex, Animations.listAdFirst);
                        incrementalIndex = incrementalIndex + 1;
                        adCounter = 2;
                    } else if (adCounter == 2) {
                        list.add(nextAdPosition + incrementalIndex, Animations.listAdSecond);
                        incrementalIndex = incrementalIndex + 1;
                        adCounter = 1;
                    }
                }
                nextAdPosition = nextAdPosition + 5;
            } while (nextAdPosition < list.size());
        } else {
            list.add(Animations.listAdFirst);
        }
    }
    /**
     * Starts with the second list ad and alternates the two. Each ad is inserted only while its
     * flag is set.
     */
    public static void insertListAdsConditional(List<Object> list) {
        if (list.size() > 5) {
            int nextAdPosition = 5;
            int incrementalIndex = 0; //this is to handle change of index in list after ad insertion
            int adCounter = 1;
            do {
                if (nextAdPosition + incrementalIndex <= list.size()) {
                    if (adCounter == 1) {
                        if (Animations.isListAdSecondEnabled) {
                            list.add(nextAdPosition + incrementalIndex, Animations.listAdSecond);
                        }
                        incrementalIndex = incrementalIndex + 1;
                        adCounter = 2;
                    } else if (adCounter == 2) {
                        if (Animations.isListAdFirstEnabled) {
                            list.add(nextAdPosition + incrementalIndex, Animations.listAdFirst);
                        }
                        incrementalIndex = incrementalIndex + 1;
                        adCounter = 1;
                    }
                }
                nextAdPosition = nextAdPosition + 5;
            } while (nextAdPosition < list.size());
        } else {
            if (Animations.isListAdSecondEnabled) {
                list.add(Animations.listAdSecond);
            }
        }
    }


    /**
     * Check internet connection
     *
     * @param context Application context
     * @return State of internet connection
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which gives false.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public static NativeExpressAdView createPlaylistAd(Activity activity) {
        return AppUtils.createNativeAd(activity, new AdSize(355, 80), R.string.admob_native_id_playlist_new);
    }

    /**
     * Extract display name of the audio file
     *
     * @param data Original audio file name
     * @return display name
     */
    public static String displayNameOf(String data) {
        // Keeps the text after the last separator. A path ending in a separator leaves it empty,
        // so "<unknown>" is returned.
        String displayName = data.substring(data.lastIndexOf(File.separator) + 1);
        if (!displayName.isEmpty()) {
            displayName = stripAudioExtension(displayName);
        } else {
            displayName = "<unknown>";
        }
        return displayName;
    }

    /**
     * Insert ads in list at regular intervals
     *
     * @param list List to which ads will be inserted
     */
    public static void insertPlaylistAds(List<Object> list) {
        // Uses the same five-item spacing as the list ads, alternating the main and alternate
        // playlist ads, each gated by its flag.
        if (list.size() > 5) {
            int nextAdPosition = 5;
            int incrementalIndex = 0; //this is to handle change of index in list after ad insertion
            int adCounter = 1;
            do {
                if (nextAdPosition + incrementalIndex <= list.size()) {
                    if (adCounter == 1) {
                        if (Animations.isPlaylistAdEnabled) {
                            list.add(nextAdPosition + incrementalIndex, Animations.playlistAd);
                        }
                        incrementalIndex = incrementalIndex + 1;
                        adCounter = 2;
                    } else if (adCounter == 2) {
                        if (Animations.isPlaylistAltAdEnabled) {
                            list.add(nextAdPosition + incrementalIndex, Animations.playlistAdAlt);
                        }
                        incrementalIndex = incrementalIndex + 1;
                        adCounter = 1;
                    }
                }
                nextAdPosition = nextAdPosition + 5;
            } while (nextAdPosition < list.size());
        } else {
            if (Animations.isPlaylistAdEnabled) {
                list.add(Animations.playlistAd);
            }
        }
    }

    public static NativeExpressAdView createGridAd(Activity activity) {
        return AppUtils.createNativeAd(activity, new AdSize(326, 100), R.string.admob_native_id_grid_new);
    }

    /**
     * Strip audio extension
     *
     * @param data Original audio file name
     * @return Stripped audio file name
     */
    private static String stripAudioExtension(String data) {
        String strippedString;
        // replace removes every occurrence anywhere in the name, not only a trailing extension.
        // Example: "a.mp3.wav" becomes "a". Only the lower-case ".aiff" is removed.
        strippedString = data.replace(".mp3", "").replace(".MP3", "");
        strippedString = strippedString.replace(".wav", "").replace(".WAV", "");
        strippedString = strippedString.replace(".m4a", "").replace(".M4A", "");
        strippedString = strippedString.replace(".aiff", "");
        return strippedString;
    }

    /**
     * Show banner ad at bottom of the container
     *
     * @param container ViewGroup container
     */
    public static void showBannerAd(final ViewGroup container) {
        container.removeAllViews();
        AdView ad = Animations.bannerAd;
        if (ad != null) {
            // Detaches the banner from any earlier container, since a view can have only one
            // parent.
            if (ad.getParent() != null) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
            ad.setVisibility(View.VISIBLE);
            container.addView(ad);
        }
    }

    public static NativeExpressAdView createEmptyAd(Activity activity) {
        return AppUtils.createNativeAd(activity, new AdSize(330, 250), R.string.admob_native_id_empty_new);
    }

    public static void cleanAndInsertAds(List<Object> list) {
        for (int j = 0; j < list.size(); j++) {
            try {
                NativeExpressAdView ad = (NativeExpressAdView) list.get(j);
                // The next entry moves into this index, so it is checked next.
                list.remove(j--);
            } catch (Exception e) {
                // not an ad, keep it
            }
        }
        // An empty list gets no ad, unlike insertListAds, which appends one to short lists.
        if (list.size() > 0) {
            insertListAds(list);
        }
    }

    public static NativeExpressAdView createExitAd(Activity activity) {
        return AppUtils.createNativeAd(activity, new AdSize(280, 250), R.string.admob_native_id_exit_new);
    }

    /**
     * Insert ads in list at regular intervals
     *
     * @param list List to which ads will be inserted
     */
    public static void insertGridAds(List<Object> list) {
        // Example with 20 items: one ad goes in at index 3 and the next at 13. That gives three
        // items, then an ad, then nine items, then an ad.
        if (list.size() <= 3) {
            if (Animations.isGridAdEnabled) {
                list.add(Animations.gridAd);
            }
        } else {
            int nextAdPosition = 3;
            if (Animations.isGridAdEnabled) {
                list.add(nextAdPosition, Animations.gridAd);
            }
            nextAdPosition = 12;
            int incrementalIndex = 1; //this is to handle change of index in list after ad insertion
            do {
                if (nextAdPosition + incrementalIndex <= list.size()) {
                    if (Animations.isGridAdEnabled) {
                        list.add(nextAdPosition + incrementalIndex, Animations.gridAd);
                    }
                    incrementalIndex = incrementalIndex + 1;
                }
                nextAdPosition = nextAdPosition + 9;
            } while (nextAdPosition < list.size());
        }
    }

    public static AdView createBannerAd(Activity activity) {
        AdView ad = new AdView(activity);
        ad.setAdSize(AdSize.SMART_BANNER);
        ad.setAdUnitId(activity.getString(R.string.admob_banner_id_new));
        // The banner starts loading with the shared request as soon as it is created.
        ad.loadAd(Animations.adRequest);
        return ad;
    }
}
