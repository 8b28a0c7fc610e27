/*
 * Shows the current song's album cover, optionally spinning, and a native ad. With no cover the ad
 * appears after a short delay; with one, a countdown timer over the song's length turns it on and
 * off. setSong and setSpinning may be called before the view exists; their values are kept and
 * applied in onViewCreated, which draws the cover, applies the spin and then calls showAd. The
 * close button appears only after an ad loads, and it stops the timer.
 */
package com.garmerex.offline.mp3.music.playlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.BitmapUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Player fragment that display song cover
 */
public class PlayerFragment extends Fragment {

    /**
     * Null until onViewCreated, which is how setSong and setSpinning tell that the view is not
     * built yet.
     */
    private ImageView albumArt;
    private Song song;
    private CountDownTimer timer;
    private TextView closeAdsButton;
    private NativeExpressAdView adView;
    /**
     * True only when a cover was decoded for the current song; it decides which ad mode showAd
     * uses.
     */
    private boolean hasArt;
    /**
     * Path of the song whose cover is shown, so the same song is not decoded again.
     */
    private String currentSongPath = null;
    private Context context;
    private RotateAnimation spinAnimation;
    /**
     * Spin request made before the view existed, applied in onViewCreated.
     */
    private boolean pendingSpin;

    /**
     * Falls back to the default image when there is no song, no album art, or decoding fails; art
     * is decoded down to the square dp_big_image_size dimension.
     */
    private void updateCover() {
        if (song != null) {
            String path = song.getPath();
            if (currentSongPath == null || !currentSongPath.equals(path)) {
                currentSongPath = path;
                if (song.getAlbumArt() != null) {
                    int size = (int) getActivity().getResources().getDimension(R.dimen.dp_big_image_size);
                    Bitmap art = BitmapUtils.decodeSampledBitmap(song.getAlbumArt(), size, size);
                    if (art != null) {
                        albumArt.setImageBitmap(art);
                        hasArt = true;
                    } else {
                        albumArt.setImageResource(R.drawable.ic_img_song_default_big);
                        hasArt = false;
                    }
                } else {
                    albumArt.setImageResource(R.drawable.ic_img_song_default_big);
                    hasArt = false;
                }
            }
        } else {
            albumArt.setImageResource(R.drawable.ic_img_song_default_big);
            hasArt = false;
        }
    }

    /**
     * The ad stays hidden until showAd runs again, since the timer that would bring it back is
     * cancelled.
     */
    private void hideAd() {
        //nav collapse 1st
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        //then hide close button
        closeAdsButton.setVisibility(View.GONE);
    }

    private void startAdTimer(final NativeExpressAdView view) {
        // The duration string is read as milliseconds, the unit CountDownTimer takes; any old
        // timer is cancelled first so only one runs.
        long songDuration = Long.parseLong(song.getDuration());
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new CountDownTimer(songDuration, 1000) {
            public void onTick(long millisUntilFinished) {
                // counter is whole seconds left. Example: at 30 s left a hidden ad is shown and
                // loaded, at 24 s a visible ad is hidden with its close button, and at 21 s it is
                // shown again.
                long counter = millisUntilFinished / 1000;
                if (counter % 3 == 0 && view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                    view.loadAd(Animations.adRequest);
                }
                if (counter % 12 == 0 && view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.INVISIBLE);
                    closeAdsButton.setVisibility(View.GONE);
                }
            }

            public void onFinish() {
                timer.cancel();
                timer = null;
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_playing_player, container, false);
        // One full turn about the view's center every 30000 ms, repeating forever at constant
        // speed.
        spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(30000);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setInterpolator(new LinearInterpolator());
        return view;
    }

    /**
     * With a cover the ad starts hidden and the timer brings it up; without one it appears after
     * 1000 ms and stays, so any running timer is stopped.
     */
    public void showAd() {
        if (hasArt) {
            adView.setVisibility(View.INVISIBLE);
            startAdTimer(adView);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.VISIBLE);
                    adView.loadAd(Animations.adRequest);
                }
            }, 1000);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * The cover is redrawn only if the view exists; otherwise onViewCreated draws it.
     */
    public void setSong(Context context, Song song) {
        this.context = context;
        this.song = song;
        if (albumArt != null) {
            updateCover();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        albumArt = (ImageView) getActivity().findViewById(R.id.iv_song_avatar);
        adView = (NativeExpressAdView) getActivity().findViewById(R.id.nav_ads);
        //add listener to display close button
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Each loaded ad, from the timer or the delayed load, shows the close button.
                closeAdsButton.setVisibility(View.VISIBLE);
            }
        });
        closeAdsButton = (TextView) getActivity().findViewById(R.id.tv_close_ads);
        // Hidden until the listener above reports a loaded ad.
        closeAdsButton.setVisibility(View.GONE);
        closeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAd();
            }
        });
        // updateCover must run before showAd, which reads hasArt. A new view has no cover yet, so
        // the song's cover is drawn again even when the song is the same.
        currentSongPath = null;
        updateCover();
        setSpinning(pendingSpin);
        showAd(); //this is final step to show ads
    }

    /**
     * The ad timer touches the views, so it ends with them; onViewCreated starts it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The request is stored only while the view is missing; once it exists the animation is
     * started or cleared at once.
     */
    public void setSpinning(boolean spinning) {
        if (albumArt != null) {
            if (spinning) {
                albumArt.startAnimation(spinAnimation);
            } else {
                albumArt.clearAnimation();
            }
        } else {
            this.pendingSpin = spinning;
        }
    }
}
