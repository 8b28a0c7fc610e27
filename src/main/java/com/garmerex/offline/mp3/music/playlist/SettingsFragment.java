/*
 * Backs a settings screen whose rows open the app's store listing, a developer store page, a share
 * chooser, a feedback mail chooser and an interstitial gift ad. onViewCreated wires each row to
 * one of the private actions. It must run first, because it sets packageInfo, giftProgress and
 * giftAd, which those actions read. The gift row stays hidden until the ad listener reports a
 * load. Share targets are found by matching installed plain-text senders against a fixed list of
 * name fragments.
 */
package com.garmerex.offline.mp3.music.playlist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The static instance makes getInstance hand out one shared fragment object, created on its first
 * call.
 */
public class SettingsFragment extends Fragment {
    private static SettingsFragment instance = null;
    /**
     * Filled in onViewCreated from the package manager; the store-listing action builds its links
     * from packageName.
     */
    private PackageInfo packageInfo;
    private InterstitialAd giftAd;
    private ProgressBar giftProgress;

    /**
     * Counts consecutive failed gift ad loads so retries stop after three; reset when an ad is
     * closed.
     */
    private int giftFailCount = 0;

    /**
     * Tries the store app's own URI scheme first; if no activity handles it, falls back to the web
     * listing for the same package.
     */
    private void openPlayStoreListing() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageInfo.packageName)));
        } catch (ActivityNotFoundException ignored) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageInfo.packageName)));
        }
    }

    /**
     * Same two-step fallback as openPlayStoreListing, but aimed at a developer page instead of
     * this app's listing.
     */
    private void openDeveloperPage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Sample+Dev+Studio")));
        } catch (ActivityNotFoundException ignored) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Dev+Studio")));
        }
    }

    private void shareApp() {
        List<Intent> intentList = new ArrayList<>();
        // Order here sets priority: the first option with a match becomes the chooser's main
        // intent. For example, if only the twitter and gmail fragments match, twitter is the main
        // target and gmail is offered alongside it.
        String[] shareAppOptions = {"facebook", "twitter", "plus", "line", "zalo", "gmail"};

        for (String s : shareAppOptions) {
            Intent intent = createShareIntent(s);
            if (intent != null) {
                intentList.add(intent);
            }
        }
        // No matching share target is installed
        if (intentList.isEmpty()) {
            return;
        }
        // remove(0) takes the first match as the chooser's base intent, so the extra-intents array
        // holds only the remaining matches and no target is listed twice.
        Intent chooserIntent = Intent.createChooser(intentList.remove(0), "Share app");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
        startActivity(chooserIntent);
    }

    /**
     * Returns a text share intent pinned to the first installed ACTION_SEND handler whose package
     * or activity name, lowercased, contains optionName, or null when nothing matches. The query
     * runs again for each option shareApp passes in.
     */
    private Intent createShareIntent(String optionName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        boolean support = false;
        shareIntent.setType("text/plain");

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        if (!activityList.isEmpty()) {
            for (ResolveInfo app : activityList) {
                // Substring matching means a short fragment such as "line" can match any package
                // or activity whose name contains it.
                if ((app.activityInfo.packageName.toLowerCase().contains(optionName)) || (app.activityInfo.name.toLowerCase().contains(optionName))) {
                    support = true;
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Player");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.garmerex.andlocalmusic");
                    // Setting the package sends the intent straight to that app rather than to the
                    // system picker.
                    shareIntent.setPackage(app.activityInfo.packageName);
                    break;
                }
            }
            if (!support) {
                return null;
            }

            return shareIntent;
        }
        return null;
    }

    /**
     * The position argument is not read; every call returns the same instance.
     */
    public static SettingsFragment getInstance(int position) {
        if (instance == null) {
            instance = new SettingsFragment();
        }
        return instance;
    }

    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:feedback@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title));
        try {
            // The chooser lets the user pick among installed mail apps. The toast covers the case
            // where none can take a mailto link; the chooser itself always opens, so that case is
            // found before it.
            if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(intent, "Send feedback"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.msg_no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If an ad is ready, it is shown at once. Otherwise a spinner appears, a new load starts, and
     * after a single five-second wait the spinner hides and the ad shows only if it has finished
     * loading by then.
     */
    private void showGiftAd() {
        if (giftAd.isLoaded()) {
            giftAd.show();
        } else {
            giftProgress.setVisibility(View.VISIBLE);
            giftAd.loadAd(Animations.adRequest);
            // Interval equals the total time, so the timer serves as a one-shot five-second delay;
            // onTick does nothing.
            new CountDownTimer(5000, 5000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    giftProgress.setVisibility(View.GONE);
                    if (giftAd.isLoaded()) {
                        giftAd.show();
                    }
                }
            }.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout feedback = (LinearLayout) view.findViewById(R.id.ll_settings_feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                sendFeedback();
            }
        });
        LinearLayout rateApp = (LinearLayout) view.findViewById(R.id.ll_settings_rate);
        rateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                openPlayStoreListing();
            }
        });
        LinearLayout moreapp = (LinearLayout) view.findViewById(R.id.ll_settings_moreapp);
        moreapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                openDeveloperPage();
            }
        });
        LinearLayout share = (LinearLayout) view.findViewById(R.id.ll_settings_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                shareApp();
            }
        });
        final RelativeLayout giftLayout = (RelativeLayout) view.findViewById(R.id.ll_settings_gift);
        // The row starts hidden and is revealed only by onAdLoaded, so the user cannot tap it
        // before an ad has been loaded.
        giftLayout.setVisibility(View.GONE);
        giftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                showGiftAd();
            }
        });
        giftProgress = (ProgressBar) view.findViewById(R.id.pb_settings_gift);
        // MULTIPLY tints the spinner's indeterminate drawable with the toolbar color.
        giftProgress.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);

        // Show version name
        TextView version = (TextView) view.findViewById(R.id.tv_settings_version);
        // Any failure here is ignored, which leaves the version text as the layout defines it and
        // packageInfo unset.
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version.setText(getResources().getString(R.string.app_version) + " " + packageInfo.versionName);
        } catch (Exception ignored) {

        }

        // Gift Ad
        giftAd = new InterstitialAd(getActivity());
        giftAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id_gift_new));
        // The first load starts as soon as the view is created, so the gift row can appear without
        // any user action.
        giftAd.loadAd(Animations.adRequest);
        giftAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing an ad both resets the retry budget and preloads the next ad, so a later
                // tap can usually show one without waiting.
                giftFailCount = 0;
                giftAd.loadAd(Animations.adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Failed loads are retried at most three times in a row; the counter only resets
                // in onAdClosed, which also starts a fresh load.
                if (giftFailCount < 3) {
                    giftAd.loadAd(Animations.adRequest);
                    giftFailCount++;
                }
            }

            @Override
            public void onAdLoaded() {
                // giftLayout is final so this listener can reach it. Each successful load makes
                // the row visible, and nothing in this class hides it again.
                giftLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
