/*
 * Runs the main screen of the music player: a five-tab ViewPager, a bottom playing bar fed by a
 * bound local music service, and several ad views. onStart binds the service and registers a
 * receiver for player broadcasts. Once connected, the service's current song and state flow into
 * the playing bar, into AppStore slots 1 and 2, and into a 250 ms progress loop, and onStop undoes
 * all of it. Tabs learn that they need reloading from a shared array of dirty flags handed to the
 * pager adapter. Ads are created in onCreate into static fields of Animations and reloaded
 * whenever connectivity returns.
 */
package com.garmerex.offline.mp3.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.activities.PlayerActivity;
import com.garmerex.offline.mp3.music.adapter.MainPagerAdapter;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.storage.SongLoader;
import com.garmerex.offline.mp3.music.playlist.PlaylistFragment;
import com.garmerex.offline.mp3.music.playlist.TrackFragment;
import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.garmerex.offline.mp3.music.ui.BitmapUtils;
import com.garmerex.offline.mp3.music.service.MusicServiceLocal;
import com.garmerex.offline.mp3.music.service.PlayerState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.tohsoft.lib.BackPressHandler;
import com.tohsoft.lib.LibraryInitializer;

import java.util.List;

/**
 * Helpers such as updatePlaybackInfo, updatePlayingBar and applyPlayerState call musicService
 * directly, so callers must first check that it is connected. updatePlayingBar also needs a
 * current song.
 */
public class MainActivity extends AppCompatActivity {
    private LinearLayout mainLayout;
    private View playingBar;
    private Intent serviceIntent;
    private ImageView playingImage;
    private TextView playingTitle;
    private TextView playingAuthor;
    private ProgressBar playingProgress;
    private ImageButton playPauseButton;
    private Drawable defaultDrawable;
    private ProgressBar loadingProgress;
    private TabLayout tabLayout;
    private TextView tabTitleView;
    /**
     * Set to true only in onServiceConnected when a service object was obtained. It goes back to
     * false on disconnect or onStop, and it gates progressRunnable.
     */
    private boolean serviceBound = false;
    private MusicServiceLocal musicService;
    private Handler exitHandler = new Handler();
    /**
     * Checks every 100 ms until BackPressHandler reports that an exit was requested. It then
     * clears the flag, removes itself, drops both fields and finishes the activity.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (BackPressHandler.isExitRequested()) {
                BackPressHandler.setExitRequested(false);
                exitHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                exitHandler = null;
                finish();
            } else {
                exitHandler.postDelayed(this, 100);
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicServiceLocal.LocalBinder binder = (MusicServiceLocal.LocalBinder) service;
            musicService = binder.getService();
            // The assignment inside the condition marks the service as bound whenever it is
            // non-null. The refresh steps below run only when a song is already loaded: state
            // first, then the published info, then the bar, then the progress loop.
            if (musicService != null && (serviceBound = true) && musicService.getCurrentSong() != null) {
                updateFromService();
                updatePlaybackInfo(musicService.isPlaying());
                updatePlayingBar();
                scheduleProgressUpdate();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            musicService = null;
        }
    };
    private Bitmap playingBitmap;
    private BroadcastReceiver playerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A single receiver handles both player actions, and an intent may match at most one
            // of the two checks. A broadcast before the service connects is skipped; the connection
            // brings the same state.
            if (musicService == null) {
                return;
            }
            if ("ACTION_PLAYER_CHANGE_STATE_ALM".equals(intent.getAction())) {
                // The extra must be present, because applyPlayerState switches on it, and a switch
                // cannot take a null enum.
                PlayerState state = (PlayerState) intent.getSerializableExtra("PLAYER_STATE_ALM");
                applyPlayerState(state);
                updatePlayingBar();
            }

            if ("ACTION_NEXT_PREV_FROM_SERVICE_ALM".equals(intent.getAction())) {
                updatePlaybackInfo(musicService.isPlaying());
                updatePlayingBar();
            }
        }
    };
    /**
     * Set from the song's duration in updatePlayingBar and used as the total when turning the
     * service's current position into a percentage, so both must be in the same unit.
     */
    private int trackDuration;
    /**
     * Becomes false while the player is PREPARING and true again on STARTED. While it is false,
     * taps on play/pause do nothing.
     */
    private boolean canControlPlayback = true;
    private AdCallback adCallback;
    private boolean needsRefresh = false;
    private Handler progressHandler = new Handler();
    /**
     * Reposts itself every 250 ms for as long as the service is bound. It stops by itself once
     * serviceBound is false, and onStop also removes any pending post.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (serviceBound && musicService != null) {
                int position = musicService.getCurrentPosition();
                playingProgress.setProgress(AppUtils.percentage(position, trackDuration));
                progressHandler.postDelayed(this, 250);
            }
        }
    };
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    /**
     * Counts interstitial retries after failed loads, capped at 3. It is reset in onStart and
     * whenever the interstitial is closed.
     */
    private int interstitialRetryCount = 0;
    /**
     * Counts banner reload attempts after failures. Once it reaches 5, the banner is given up and
     * bannerShown is set to false.
     */
    private int bannerRetryCount = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy. Every connectivity broadcast that
     * finds a network reloads all ads.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.isNetworkAvailable(context)) {
                reloadAds();
            }
        }
    };
    private boolean initialized;
    private ViewPager viewPager;
    /**
     * Holds one flag per tab, positions 0 to 4, and is allocated in onCreate. markTabDirty and
     * markOtherTabsDirty set flags, and the array is passed to the adapter on page selection.
     */
    private boolean[] tabsDirty;
    private boolean dialogShown = false;
    /**
     * Becomes true 2.5 s after the banner loads, when it is made visible, and false once banner
     * retries are used up.
     */
    private boolean bannerShown;
    private LinearLayout exitAdContainer;

    /**
     * Static, so it outlives activity re-creation within the process. It is set when both saved
     * FAB coordinates exist in preferences.
     */
    private static boolean fabPositionSaved = false;
    /** The process's handler of uncaught exceptions, from before the app set its own. */
    private static Thread.UncaughtExceptionHandler processHandler =
            Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Static flag that other code can raise. The next onResume clears it and shows the banner 2 s
     * later.
     */
    public static boolean shouldShowAd = false;

    /**
     * Receives the outcome of loading Animations.mainAd. Only one callback is held, set through
     * setAdCallback, and each report also clears Animations.headerAdPending.
     */
    public interface AdCallback {
        void onAdLoaded();

        void onAdFailed();
    }

    /**
     * Inflates a fresh tab view when none is passed in, then writes the title for this position
     * and colours it green when selected and white otherwise. The position indexes
     * Animations.tabTitles, so it must be within the five tab positions.
     */
    private void setupTab(final View tab, final int position, boolean isSelected) {
        View customView = tab != null ? tab : getLayoutInflater().inflate(R.layout.title_tab_layout, null);
        tabTitleView = (TextView) customView.findViewById(R.id.tv_tab_title);
        tabTitleView.setText(Animations.tabTitles[position]);
        if (isSelected) {
            tabTitleView.setTextColor(
                    ContextCompat.getColor(MainActivity.this, R.color.green_common));
        } else {
            tabTitleView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
        }
        tabLayout.getTabAt(position).setCustomView(customView);
    }

    /**
     * Maps each player state to the play/pause icon, the loading spinner and the playing flag
     * published to AppStore. STARTED is the only state that shows the pause icon and publishes
     * true. PREPARING leaves the icon as it is but blocks taps. ERROR also clears the service's
     * player, so the service must be connected.
     */
    private void applyPlayerState(PlayerState state) {
        switch (state) {
            case IDLE:
            case INITIALIZED:
                playPauseButton.setImageResource(R.drawable.ic_play_min);
                updatePlaybackInfo(false);
                break;
            case PREPARING:
                canControlPlayback = false;
                loadingProgress.setVisibility(View.VISIBLE);
                break;
            case STARTED:
                canControlPlayback = true;
                loadingProgress.setVisibility(View.GONE);
                playPauseButton.setImageResource(R.drawable.ic_pause_min);
                updatePlaybackInfo(true);
                break;
            case PAUSED:
                updatePlaybackInfo(false);
                playPauseButton.setImageResource(R.drawable.ic_play_min);
                break;
            case STOPPED:
            case COMPLETED:
                playPauseButton.setImageResource(R.drawable.ic_play_min);
                updatePlaybackInfo(false);
                break;
            case RELEASE:
                playPauseButton.setImageResource(R.drawable.ic_play_min);
                updatePlaybackInfo(false);
                break;
            case ERROR:
                musicService.clearPlayer();
                loadingProgress.setVisibility(View.GONE);
                playPauseButton.setImageResource(R.drawable.ic_play_min);
                updatePlaybackInfo(false);
                break;
        }
    }

    /**
     * Publishes the current song into AppStore slot 2 as a media item carrying the playing flag,
     * and the service position into slot 1. It then asks the adapter to refresh the visible page.
     * Because startPlayback stores the tab id as the service position, slot 1 ends up holding the
     * tab that playback came from. It returns early when there is no song.
     */
    private void updatePlaybackInfo(boolean isPlaying) {
        if (musicService.getCurrentSong() == null) {
            return;
        }
        Song song = musicService.getCurrentSong();
        AppStore.getInstance().put(2, MediaItemFactory.create(song.getTitle(),
                song.getArtist(), song.getPath(),
                musicService.getPlaylistTitle(), isPlaying));
        AppStore.getInstance().put(1, musicService.getPosition());
        ((MainPagerAdapter) viewPager.getAdapter()).refreshPage(viewPager.getCurrentItem());
    }

    /**
     * Runs LibraryInitializer.init on a new thread so onCreate does not wait for it. Exceptions
     * from the thread or from starting it are printed and dropped.
     */
    private void initLibraryInBackground() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        LibraryInitializer.init(MainActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ;
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts exitRunnable's 100 ms polling after BackPressHandler has taken over the back press.
     */
    private void scheduleExitCheck() {
        exitHandler.postDelayed(exitRunnable, 100);
    }

    /**
     * Builds an exit confirmation dialog around the shared Animations.exitAd view. Toggling the
     * checkbox writes EXIT_APP_SEL right away, and onBackPressed reads it. Yes dismisses the
     * dialog and finishes the activity 150 ms later; No only cancels it.
     */
    private void showExitDialog() {
        // Exit confirmation dialog
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle(R.string.msg_exit_app);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_exit_app, null);
        exitAdContainer = (LinearLayout) view.findViewById(R.id.ll_ads_container_exit);
        // A View can have only one parent, and addView throws if exitAd is still attached. The
        // dismiss listener below detaches it so the next dialog can add it again.
        exitAdContainer.addView(Animations.exitAd);
        CheckBox neverShowAgain = (CheckBox) view.findViewById(R.id.cb_never_show_again);
        neverShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set value
                SharedPreferences sharedPreferences =
                        getSharedPreferences("com.garmerex.andlocalmusic.EXIT_APP_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });
        alertDialog.setView(view);

        alertDialog.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                dialog.dismiss();
                // finish runs on a later main-thread message 150 ms after the dismissal, not
                // inside the click handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 150);

            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (Animations.exitAd.getParent() != null) {
                    ((ViewGroup) Animations.exitAd.getParent()).removeView(Animations.exitAd);
                }
            }
        });
        alertDialog.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Position 0 starts selected, matching the ViewPager's initial page. All five positions must
     * exist in the TabLayout.
     */
    private void setupTabs() {
        setupTab(null, 0, true);
        setupTab(null, 1, false);
        setupTab(null, 2, false);
        setupTab(null, 3, false);
        setupTab(null, 4, false);
    }

    /**
     * Reads the state straight from the service rather than waiting for a broadcast. It is used
     * right after the connection arrives.
     */
    private void updateFromService() {
        applyPlayerState(musicService.getPlayerState());
    }

    /**
     * Requires a current song. Its duration string is parsed with Integer.valueOf, so a
     * non-numeric value throws NumberFormatException. Artwork is decoded from the song's file at
     * the bottom-image size, and when none is found the default drawable's bitmap is used. The bar
     * is shown at the end.
     */
    private void updatePlayingBar() {
        Song currentSong = musicService.getCurrentSong();
        playingTitle.setText(currentSong.getTitle());
        playingAuthor.setText(currentSong.getArtist());
        trackDuration = Integer.valueOf(currentSong.getDuration());

        int imageSize = (int) getActivity().getResources().getDimension(R.dimen.img_avata_bottom_size);
        playingBitmap = BitmapUtils.loadBitmap(currentSong.getPath(), imageSize, imageSize);

        if (playingBitmap != null) {
            playingImage.setImageBitmap(playingBitmap);
        } else {
            // getDrawable(int) on the activity exists only from API 21. Older versions use the
            // Resources method instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                defaultDrawable = getDrawable(R.drawable.ic_img_song_default);
            } else {
                defaultDrawable = getResources().getDrawable(R.drawable.ic_img_song_default);
            }
            // The cast requires ic_img_song_default to be a bitmap resource, not a vector or some
            // other drawable.
            playingBitmap = ((BitmapDrawable) defaultDrawable).getBitmap();
            playingImage.setImageBitmap(playingBitmap);
        }

        setPlayingBarVisible(true);
    }

    /**
     * Starts the progress loop after 250 ms. progressRunnable keeps reposting itself from then on.
     */
    private void scheduleProgressUpdate() {
        progressHandler.postDelayed(progressRunnable, 250);
    }

    public void setAdCallback(AdCallback callback) {
        this.adCallback = callback;
    }

    /**
     * Always turns shuffle on before starting, once the service is connected; startPlayback itself
     * leaves the shuffle setting untouched.
     */
    public void playTrack(Song song, String sourceTitle, int sourceType) {
        if (musicService != null) musicService.setShuffle(true);
        startPlayback(song, sourceTitle, sourceType);
    }

    /**
     * Replaces the service's list only when it is connected and already playing the named
     * playlist. Source 3 reads from PlaylistManager, and every other source reads from SongLoader.
     * startService does not connect the service, so when musicService is null the refresh is
     * skipped this time. If setPlaylist throws, the old list stays.
     */
    public void refreshPlaylist(String playlistTitle) {
        if (musicService == null) {
            startService(new Intent(this, MusicServiceLocal.class));
        }
        if (musicService != null && (musicService.getPlaylistTitle() != null) && musicService.getPlaylistTitle().equals(playlistTitle)) {
            List<Song> sourceRefreshed = SongLoader.loadPlaylistSongs(this, playlistTitle);
            if (musicService.getPosition() == 3) {
                sourceRefreshed = PlaylistManager.getInstance(this).getTracks(playlistTitle);
            }
            try {
                musicService.setPlaylist(sourceRefreshed);
            } catch (Exception ignored) {}
        }
    }

    /**
     * The position must be 0 to 4. The whole array is pushed to the adapter at once.
     */
    public void markTabDirty(int position) {
        MainPagerAdapter pagerAdapter = (MainPagerAdapter) viewPager.getAdapter();
        tabsDirty[position] = true;
        pagerAdapter.setTabsDirty(tabsDirty);
    }

    /**
     * Loads the list for the source title and takes PlaylistManager's tracks when the tab id is 3.
     * For example, tab 3 and title X give X's managed tracks, the service position 3, and AppStore
     * slot 1 set to 3. A null list leaves only the bar shown. The list is set before the song, and
     * info is published before play(), so its flag reflects the earlier state until the state
     * broadcast arrives.
     */
    public void startPlayback(Song song, String sourceTitle, int tabId) {
        playingBar.setVisibility(View.VISIBLE);
        playingProgress.setVisibility(View.VISIBLE);
        List<Song> songs = SongLoader.loadPlaylistSongs(this, sourceTitle);
        if (tabId == 3) {
            songs = PlaylistManager.getInstance(this).getTracks(sourceTitle);
        }
        if (songs != null) {
            if (musicService == null) {
                startService(new Intent(this, MusicServiceLocal.class));
            }
            if (musicService != null) {
                try {
                    musicService.setPlaylist(songs);
                } catch (Exception ignored) {}
                musicService.setCurrentSong(song);
                musicService.setPlaylistTitle(sourceTitle);
                musicService.setPosition(tabId);
                updatePlaybackInfo(musicService.isPlaying());
                musicService.play();

                updatePlayingBar();
                scheduleProgressUpdate();
            }
        }
    }

    /**
     * Keeps the bar and its progress bar shown or hidden together.
     */
    public void setPlayingBarVisible(boolean isVisible) {
        if (isVisible) {
            playingProgress.setVisibility(View.VISIBLE);
            playingBar.setVisibility(View.VISIBLE);
        } else {
            playingProgress.setVisibility(View.GONE);
            playingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike markTabDirty, this does not push the array to the adapter. The next onPageSelected
     * hands it over.
     */
    public void markOtherTabsDirty(int currentPosition) {
        for (int i = 0; i < tabsDirty.length; i++) {
            if (i != currentPosition) {
                tabsDirty[i] = true;
            }
        }
    }

    /**
     * Returns the activity itself, for code written against a fragment-style getActivity.
     */
    public Activity getActivity() {
        return MainActivity.this;
    }

    /**
     * Gives each shared ad a listener that shows or hides its view and sets its static enabled
     * flag in Animations. Successful loads of listAdFirst and playlistAd also call
     * refreshFragments so tabs 0 and 2 rebuild with the ad. Each call replaces Animations.gridAd
     * with a new, unloaded ad. The other ads must already exist, as onCreate ensures.
     */
    public void setupAdListeners() {
        Animations.mainAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Animations.mainAd.setVisibility(View.VISIBLE);
                // Trigger callback if set
                if (adCallback != null) {
                    adCallback.onAdLoaded();
                    Animations.headerAdPending = false;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.mainAd.setVisibility(View.GONE);
                // Trigger callback if set
                if (adCallback != null) {
                    adCallback.onAdFailed();
                    Animations.headerAdPending = false;
                }
            }
        });

        Animations.exitAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Animations.exitAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.exitAd.setVisibility(View.GONE);
            }
        });
        Animations.listAdFirst.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Animations.listAdFirst.setVisibility(View.VISIBLE);
                Animations.isListAdFirstEnabled = true;
                refreshFragments();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.listAdFirst.setVisibility(View.GONE);
                Animations.isListAdFirstEnabled = false;
            }
        });
        Animations.playlistAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Animations.playlistAd.setVisibility(View.VISIBLE);
                Animations.isPlaylistAdEnabled = true;
                refreshFragments();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.playlistAd.setVisibility(View.GONE);
                Animations.isPlaylistAdEnabled = false;
            }
        });
        Animations.listAdSecond.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Animations.listAdSecond.setVisibility(View.VISIBLE);
                Animations.isListAdSecondEnabled = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.listAdSecond.setVisibility(View.GONE);
                Animations.isListAdSecondEnabled = false;
            }
        });
        Animations.gridAd = AppUtils.createGridAd(this);
        Animations.gridAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Animations.isGridAdEnabled = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Animations.isGridAdEnabled = false;
            }
        });
    }

    /**
     * Finds the tab fragments by tags of the form android:switcher:<pager id>:<position>. Position
     * 0 must be a TrackFragment and position 2 a PlaylistFragment for the casts to hold. A page
     * not yet created gives null and is skipped.
     */
    public void refreshFragments() {
        Fragment trackTab = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId() + ":" + 0);
        Fragment playlistTab = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId() + ":" + 2);

        if (trackTab != null) {
            ((TrackFragment) trackTab).refreshAdsAndList();
        }

        if (playlistTab != null) {
            ((PlaylistFragment) playlistTab).refreshPreview();
        }
    }

    /**
     * Hides the banner 1 s after the player screen is opened from the playing bar.
     */
    public void hideBannerAd() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bannerAd.setVisibility(View.GONE);
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // When BackPressHandler takes the press, the activity polls for its exit request instead.
        // Otherwise the saved preference decides between showing the exit dialog and finishing at
        // once.
        if (!BackPressHandler.handleBackPressed(this, 1, "app@studio.example", getString(R.string.app_name))) {
            SharedPreferences sharedPreferences =
                    getSharedPreferences("com.garmerex.andlocalmusic.EXIT_APP_PREF", Context.MODE_PRIVATE);
            boolean isNeverShowAgain = sharedPreferences.getBoolean("EXIT_APP_SEL", false);
            if (!isNeverShowAgain) {
                showExitDialog();
            } else {
                finish();
            }
        } else {
            scheduleExitCheck();
        }
    }

    /**
     * Looks up the playing-bar views and wires their buttons, then hides the bar until a song
     * exists. Play/pause only asks the service, and the icon changes when the state broadcast
     * arrives. Previous and next refresh the bar right away from the service's new current song.
     * Exceptions from next are dropped.
     */
    public void setupPlayingBar() {
        playingBar = findViewById(R.id.rl_playing);
        playingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent playerIntent = new Intent(MainActivity.this, PlayerActivity.class);
                startActivity(playerIntent);
                AppUtils.toggleKeyboard(MainActivity.this, false);
                hideBannerAd();
            }
        });
        playingImage = (ImageView) findViewById(R.id.playing_track_image);
        playingTitle = (TextView) findViewById(R.id.playing_track_title);
        playingAuthor = (TextView) findViewById(R.id.playing_track_author);

        playingProgress = (ProgressBar) findViewById(R.id.pb_progressbar_2);
        playingProgress.setVisibility(View.GONE);

        playPauseButton = (ImageButton) findViewById(R.id.playing_play);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                if (canControlPlayback) {
                    if (musicService.isPlaying()) {
                        musicService.pause();
                    } else {
                        musicService.resume();
                    }
                }
            }
        });
        ImageButton playPreviousButton = (ImageButton) findViewById(R.id.playing_prev);
        playPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                musicService.playPrevious();
                updatePlayingBar();
            }
        });
        ImageButton playNextButton = (ImageButton) findViewById(R.id.playing_next);
        playNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                try {
                    musicService.playNext();
                    updatePlayingBar();
                } catch (Exception ex) {

                }
            }
        });

        loadingProgress = (ProgressBar) findViewById(R.id.pb_progressbar);
        // Tints the indeterminate spinner with the toolbar colour using MULTIPLY.
        loadingProgress.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(this, R.color.colorToolbar),
                        PorterDuff.Mode.MULTIPLY);

        setPlayingBarVisible(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState keeps the framework from restoring earlier
        // fragments, so the pager builds its pages fresh.
        super.onCreate(null);
        setContentView(R.layout.root_layout);

        mainLayout = (LinearLayout) findViewById(R.id.ll_main_activity_layout);

        registerReceiver(connectivityReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // Log uncaught exceptions, then let the process's own handler end the app, so that it
        // restarts instead of hanging on a dead main thread
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("ERROR zzz: " + Thread.currentThread().getStackTrace()[2], ex.getLocalizedMessage());
                if (processHandler != null) {
                    processHandler.uncaughtException(thread, ex);
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With five tabs, a limit of 4 keeps every page alive once it is created.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), this));

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        setupTabs();

        // Allocated after setupTabs but before any page-change callback can read it.
        tabsDirty = new boolean[5];

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Captured once when the listener is built. The adapter was already set above, so the
            // field is not null.
            private MainPagerAdapter pagerAdapter =
                    (MainPagerAdapter) viewPager.getAdapter();

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Recolours every tab, gives the adapter the dirty flags and then the selected page,
            // republishes playback info, and hides the keyboard. The bar shows only when a song is
            // loaded, and tab 4 always hides it.
            @Override
            public void onPageSelected(int position) {
                // Update tabs appearance
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    setupTab(tabLayout.getTabAt(i).getCustomView(), i, position == i);
                }
                try {
                    pagerAdapter.setTabsDirty(tabsDirty);
                    pagerAdapter.onPageSelected(position);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (musicService != null) updatePlaybackInfo(musicService.isPlaying());
                AppUtils.toggleKeyboard(MainActivity.this, false);
                // Update playing bar
                if (getMusicService() == null || getMusicService().getCurrentSong() == null) {
                    setPlayingBarVisible(false);
                } else {
                    setPlayingBarVisible(true);
                }
                if (position == 4) {
                    playingBar.setVisibility(View.GONE);
                    playingProgress.setVisibility(View.GONE);
                }
            }
        });

        SharedPreferences fabPositionSharedPrefs =
                getSharedPreferences("com.garmerex.andlocalmusic.FAB_PREF", Context.MODE_PRIVATE);
        // 999999f marks a coordinate as absent. Both coordinates must be saved for the position to
        // count.
        float lastX = fabPositionSharedPrefs.getFloat("FAB_X", 999999f);
        float lastY = fabPositionSharedPrefs.getFloat("FAB_Y", 999999f);
        if (lastX != 999999f && lastY != 999999f) {
            fabPositionSaved = true;
        }

        // Default AppStore values until playback starts: an empty item that is not playing, and -1
        // in slot 1 for no source tab.
        AppStore.getInstance().put(2, MediaItemFactory.create("",
                "", "", "", false));
        AppStore.getInstance().put(1, -1);

        initLibraryInBackground();

        //load playing icon
        ImageView playingIconCache = (ImageView) findViewById(R.id.iv_playing_icon_cache);
        // Loads the playing GIF into a cache image view. DiskCacheStrategy.SOURCE keeps the
        // original GIF data in Glide's disk cache.
        Glide.with(this)
                .load(R.raw.playing_icon)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .dontAnimate()
                .dontTransform()
                .into(playingIconCache);

        initialized = true;

        // Setup interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id_new));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (interstitialRetryCount < 3) {
                    interstitialAd.loadAd(Animations.adRequest);
                    interstitialRetryCount++;
                }
            }

            @Override
            public void onAdClosed() {
                interstitialRetryCount = 0;
                interstitialAd.loadAd(Animations.adRequest);
            }
        });
        interstitialAd.loadAd(Animations.adRequest);


        // Stays hidden until loaded. It is then shown 2.5 s after the load, and on failure it is
        // reloaded up to 5 times.
        bannerAd = (AdView) findViewById(R.id.adView3);
        bannerAd.setVisibility(View.GONE);
        bannerAd.loadAd(Animations.adRequest);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bannerAd.setVisibility(View.VISIBLE);
                        bannerShown = true;
                    }
                }, 2500);

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                bannerAd.setVisibility(View.GONE);
                // Invalidates the content view and the main layout after hiding the banner so they
                // redraw without it.
                getWindow().getDecorView().findViewById(
                        android.R.id.content).invalidate();
                mainLayout.invalidate();

                if (bannerRetryCount < 5) {
                    bannerAd.loadAd(Animations.adRequest);
                    bannerRetryCount++;
                } else {
                    bannerShown = false;
                }
            }
        });


        if (!fabPositionSaved) {
            fabPositionSaved = true;
        }
        // Creates the shared ads into static fields, hidden until loaded. setupAdListeners must
        // run after this because it dereferences them. Loading happens in reloadAds when
        // connectivityReceiver finds a network.
        Animations.mainAd = AppUtils.createEmptyAd(this);
        Animations.exitAd = AppUtils.createExitAd(this);
        Animations.listAdFirst = AppUtils.createListAd(this);
        Animations.playlistAd = AppUtils.createPlaylistAd(this);
        Animations.listAdSecond = AppUtils.createListAd(this);
        Animations.exitAd.setVisibility(View.GONE);
        Animations.exitAd.setVisibility(View.GONE);
        Animations.listAdFirst.setVisibility(View.GONE);
        Animations.playlistAd.setVisibility(View.GONE);
        Animations.listAdSecond.setVisibility(View.GONE);
        setupAdListeners();
        // onResume shows the interstitial only when it is pending and this counter is a multiple
        // of 5. For example, 10 shows it and 7 does not. The starting value of -1 gives -1 % 5 =
        // -1 in Java, so it does not show.
        Animations.interstitialCounter = -1;
        Animations.interstitialPending = false;
        setupPlayingBar();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onPause() {
        AppUtils.toggleKeyboard(this, false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The pending flag is cleared whether the ad was shown or only requested, so an ad that is
        // not ready is skipped this time.
        if (Animations.interstitialPending && Animations.interstitialCounter % 5 == 0) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                interstitialAd.loadAd(Animations.adRequest);
            }
            Animations.interstitialPending = false;
        }

        if (shouldShowAd) {
            shouldShowAd = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bannerAd.setVisibility(View.VISIBLE);
                }
            }, 2000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Built once with the application context and reused on every onStart.
        if (serviceIntent == null) {
            serviceIntent = new Intent(getApplicationContext(), MusicServiceLocal.class);
        }
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback then
        // fills musicService.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PLAYER_CHANGE_STATE_ALM");
        filter.addAction("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
        registerReceiver(playerStateReceiver, filter);
        // Each start gives the interstitial a fresh set of three retries.
        interstitialRetryCount = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the progress loop before the service goes away.
        progressHandler.removeCallbacks(progressRunnable);
        // onStart always binds, so the binding is undone even when the connection has not arrived
        // yet or was lost.
        serviceBound = false;
        unbindService(serviceConnection);
        unregisterReceiver(playerStateReceiver);
    }

    /**
     * Null until the connection arrives, and again after a disconnect.
     */
    public MusicServiceLocal getMusicService() {
        return musicService;
    }

    /**
     * Requests every shared ad again, rebuilds the banner listener, re-installs all ad listeners,
     * and finally marks all five tabs dirty so each reloads on its next selection.
     */
    public void reloadAds() {
        // Reload header and banners
        Animations.mainAd.loadAd(Animations.adRequest);
        Animations.exitAd.loadAd(Animations.adRequest);
        Animations.listAdFirst.loadAd(Animations.adRequest);
        Animations.playlistAd.loadAd(Animations.adRequest);
        Animations.listAdSecond.loadAd(Animations.adRequest);
        Animations.exitAd.loadAd(Animations.adRequest);
        Animations.exitAd.loadAd(Animations.adRequest);
        Animations.listAdFirst.loadAd(Animations.adRequest);
        Animations.playlistAd.loadAd(Animations.adRequest);
        Animations.listAdSecond.loadAd(Animations.adRequest);

        // Looks up the same banner view again and resets it to hidden before the new load.
        bannerAd = (AdView) findViewById(R.id.adView3);
        bannerAd.setVisibility(View.GONE);
        bannerAd.loadAd(Animations.adRequest);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bannerAd.setVisibility(View.VISIBLE);
                        bannerShown = true;
                    }
                }, 2500);

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                bannerAd.setVisibility(View.GONE);
                if (bannerRetryCount < 5) {
                    bannerAd.loadAd(Animations.adRequest);
                    bannerRetryCount++;
                } else {
                    bannerShown = false;
                }
            }
        });
        setupAdListeners();
        // setupAdListeners makes a new grid ad, so that one is loaded, not the one it replaced.
        Animations.gridAd.loadAd(Animations.adRequest);

        MainPagerAdapter pagerAdapter = (MainPagerAdapter) viewPager.getAdapter();
        pagerAdapter.setTabsDirty(new boolean[]{true, true, true, true, true});
    }
}
