/*
 * Settings screen whose rows send feedback by mail, open the store listing, open a developer store
 * page, share the app, or show an interstitial ad from a gift button, along with a version label
 * and a banner ad. onCreate wires each row to one helper and reads the package info used by the
 * version label and the store links. It also starts both ads loading, each with a listener that
 * retries a bounded number of times. The interstitial is shared between the gift button and its
 * listener: showGiftAd either shows a ready ad or loads one and waits, and each close resets the
 * failure count and preloads the next.
 */
package com.garmerex.offline.mp3.music.activities;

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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Interstitial reloads in the current failure streak, from 0 to 3.
     */
    private int interstitialFailCount = 0;
    /**
     * Banner reloads since onCreate, from 0 to 5.
     */
    private int bannerFailCount;
    private InterstitialAd interstitialAd;
    private ProgressBar giftProgress;
    /**
     * Set in onCreate; its package name builds the store links in rateApp.
     */
    private PackageInfo packageInfo;

    /**
     * Returns a plain-text share intent aimed at the first app whose lowercased package or
     * activity name contains target. Returns null when no app handles plain-text sends or when
     * none of them matches. The test is a substring match, so the fragment may appear anywhere in
     * either name.
     */
    private Intent createShareIntent(String target) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        boolean found = false;
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        if (resInfo.isEmpty()) {
            return null;
        }
        for (ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.toLowerCase().contains(target) || info.activityInfo.name.toLowerCase().contains(target)) {
                found = true;
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Player");
                // The shared text is a store link built from this app's own package name.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
                // setPackage pins the intent to that one app so that it appears as its own entry
                // in the chooser.
                shareIntent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
        if (!found) {
            return null;
        }

        return shareIntent;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ((ImageButton) toolbar.findViewById(R.id.toolbar_settings_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                finish();
            }
        });
    }

    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:feedback@studio.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title));
        try {
            // The chooser itself always opens, so a missing mail app is found before it.
            if (intent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(intent, "Send feedback"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.msg_no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void rateApp() {
        try {
            // The market: scheme opens the store app; when no activity handles it, the same page
            // is opened over https instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageInfo.packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageInfo.packageName)));
        }
    }

    private void openDeveloperPage() {
        try {
            // Uses the same market-then-https fallback as rateApp, this time for the developer's
            // store page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=" + "Sample+Apps+Studio")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + "Sample+Apps+Studio")));
        }
    }

    private void shareApp() {
        List<Intent> targetShareIntents = new ArrayList<>();
        // Each fragment yields at most one intent, so the list holds up to six, in this order.
        String[] targets = {"facebook", "twitter", "plus", "line", "zalo", "gmail"};
        for (String t : targets) {
            Intent intent = createShareIntent(t);
            if (intent != null) {
                targetShareIntents.add(intent);
            }
        }
        // none of the known share targets is installed
        if (targetShareIntents.isEmpty()) {
            return;
        }
        // A chooser needs one base intent, so the first match becomes the base and the rest are
        // passed as EXTRA_INITIAL_INTENTS. For example, with three matches one is the base and the
        // other two become extra entries.
        Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share app");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
        startActivity(chooserIntent);
    }

    private void showGiftAd() {
        // An ad that has already loaded is shown at once.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            giftProgress.setVisibility(View.VISIBLE);
            interstitialAd.loadAd(Animations.adRequest);
            // A single five-second wait whose tick interval equals its total. When it ends the
            // spinner hides, and the ad shows only if it loaded in that time; otherwise nothing
            // more happens.
            new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    giftProgress.setVisibility(View.GONE);
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_settings);
        setupToolbar();

        ((LinearLayout) findViewById(R.id.ll_settings_feedback)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                sendFeedback();
            }
        });

        ((LinearLayout) findViewById(R.id.ll_settings_rate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                rateApp();
            }
        });

        ((LinearLayout) findViewById(R.id.ll_settings_moreapp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                openDeveloperPage();
            }
        });

        ((LinearLayout) findViewById(R.id.ll_settings_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                shareApp();
            }
        });

        ((RelativeLayout) findViewById(R.id.ll_settings_gift)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                showGiftAd();
            }
        });

        giftProgress = (ProgressBar) findViewById(R.id.pb_settings_gift);
        // Tints the indeterminate spinner by multiplying the toolbar colour onto its drawable.
        giftProgress.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);

        TextView tv = (TextView) findViewById(R.id.tv_settings_version);
        try {
            // Any failure here is ignored, which leaves the version label as laid out and
            // packageInfo unset.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tv.setText(getResources().getString(R.string.app_version) + " " + packageInfo.versionName);
        } catch (Exception e) {
        }

        //Interstitial
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id_gift_new));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // At most three reloads per failure streak; the count resets only in onAdClosed().
                if (interstitialFailCount < 3) {
                    interstitialAd.loadAd(Animations.adRequest);
                    interstitialFailCount++;
                }
            }

            @Override
            public void onAdClosed() {
                // A closed ad starts a new failure streak and preloads the next ad so that the
                // gift button can show it right away.
                interstitialFailCount = 0;
                interstitialAd.loadAd(Animations.adRequest);
            }
        });
        // The listener is attached before this first load, so its failures count toward the retry
        // limit.
        interstitialAd.loadAd(Animations.adRequest);

        //Banner
        bannerFailCount = 0;
        final AdView adView = (AdView) findViewById(R.id.adView2);
        adView.loadAd(Animations.adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // At most five reloads for the life of this activity; nothing in this screen
                // resets the count after a successful load.
                if (bannerFailCount < 5) {
                    adView.loadAd(Animations.adRequest);
                    bannerFailCount++;
                }
            }
        });
    }

}
