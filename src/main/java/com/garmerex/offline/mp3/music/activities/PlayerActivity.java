/*
 * Drives the full-screen player for a song played by a bound local music service. onStart binds
 * the service and registers a receiver for player-state and track-change broadcasts, and onStop
 * undoes both; until the connection callback arrives, musicService is null. State changes from the
 * service drive the play button, spinner, playing flags on a two-page ViewPager (playlist page 0,
 * player page 1) and a shared play-state record in AppStore, while a 250 ms self-reposting
 * Runnable moves the seek bar and position label. Buttons and popup menus send commands back to
 * the service or change playlists through PlaylistManager, then ask the playlist views to refresh.
 * Banner and playlist ad views are kept in static fields of Animations and get listeners here that
 * show them, hide them or retry loading.
 */
package com.garmerex.offline.mp3.music.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.MainActivity;
import com.garmerex.offline.mp3.music.adapter.PlaylistPagerAdapter;
import com.garmerex.offline.mp3.music.playlist.AppSettings;
import com.garmerex.offline.mp3.music.playlist.FavoriteNotifier;
import com.garmerex.offline.mp3.music.playlist.PlaylistHostFragment;
import com.garmerex.offline.mp3.music.playlist.RefreshableFragment;
import com.garmerex.offline.mp3.music.playlist.StopTimerDialog;
import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.model.Playlist;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.service.MusicServiceLocal;
import com.garmerex.offline.mp3.music.service.PlayerState;
import com.garmerex.offline.mp3.music.service.RepeatMode;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.google.android.gms.ads.AdListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the song-selected callback so fragments in the pager can start playback through this
 * activity's bound service.
 */
public class PlayerActivity extends AppCompatActivity implements RefreshableFragment.OnSongSelectedListener {

    /**
     * Number of banner reloads tried after failures in this activity instance; reset to 0 in
     * onCreate, and after 5 retries the banner is hidden and its margin removed.
     */
    private int adRetryCount;

    /**
     * Last view the add-to-playlist menu was anchored to; the new-playlist dialog's dismiss
     * listener reopens the menu at this view so a newly created list shows up as an entry.
     */
    public View anchorView;

    /**
     * Pager page that holds the playlist fragment; refreshCurrentFragment looks it up by tag and
     * broadcastPlayState refreshes it.
     */
    private final int playlistPageIndex = 0;

    /**
     * Pager page that shows the player; it is selected first in onCreate and receives the current
     * song and its playing flag.
     */
    private final int playerPageIndex = 1;

    /**
     * Created with no looper argument while the activity is built on the main thread, so posted
     * runnables run on that thread and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Set true only once the connection callback has run and cleared on disconnect and in onStop;
     * progressUpdater stops reposting itself when it is false.
     */
    private boolean isServiceBound = false;

    /**
     * Cleared while the service reports PREPARING and set again on STARTED; the play button and
     * the end of a seek-bar drag do nothing while it is false.
     */
    private boolean canControl = true;

    private Intent serviceIntent;
    private MusicServiceLocal musicService;

    /**
     * Length of the current song in milliseconds, parsed from the song's duration string in
     * updateSongInfo (0 when that fails); used for the seek-bar percentage and the drag preview.
     */
    private int durationMs;

    private ImageView playlistIndicator, playerIndicator;
    private TextView titleView, artistView, positionView, durationView;
    private ProgressBar progressBar;
    private SeekBar seekBar;
    private ImageView shuffleButton, repeatButton, favoriteButton, addSongButton;
    private ImageButton playButton;
    private ViewPager viewPager;

    private RelativeLayout backgroundLayout, controlLayout;
    private ViewGroup adContainer;

    /**
     * Builds the overflow menu from the menu resource and sends each choice to its handler. The
     * item at position 1 is made visible only when the playing list is not titled "Favorites";
     * otherwise it keeps the visibility the resource gives it.
     */
    private void showMoreMenu(final View anchor) {
        PopupMenu popupMenu = new PopupMenu(PlayerActivity.this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.menu_player, popupMenu.getMenu());
        if (!"Favorites".equals(musicService.getPlaylistTitle())) {
            popupMenu.getMenu().getItem(1).setVisible(true);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                boolean isHandled = true;
                // Returning false for an unknown id leaves the click unhandled, so the menu
                // framework can pass it on.
                switch (menuItem.getItemId()) {
                    case R.id.mi_add_to_playlist:
                        showAddToPlaylistMenu(anchor);
                        break;
                    case R.id.mi_add_to_favorite:
                        addToFavorites();
                        break;
                    case R.id.mi_ringtone:
                        setAsRingtone(musicService.getCurrentSong());
                        break;
                    case R.id.mi_effect:
                        openEqualizer();
                        break;
                    default:
                        isHandled = false;
                }
                return isHandled;
            }
        });

        // Reads the private mPopup field of the support PopupMenu and turns on icon display in it;
        // if the field is missing or the cast fails, the exception is dropped and the menu still
        // opens without icons.
        try {
            Field field = popupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            ((MenuPopupHelper) field.get(popupMenu)).setForceShowIcon(true);
        } catch (Exception ignored) {
        }

        popupMenu.show();
    }

    /**
     * Stores a media item made from the current song, the playlist title and the playing flag in
     * AppStore under key 2, then has the adapter update the playlist page so it can mark the
     * playing row. Nothing happens with no service or no current song.
     */
    private void broadcastPlayState(PlaylistPagerAdapter adapter, boolean isPlaying) {
        if (musicService != null && musicService.getCurrentSong() != null) {
            Song song = musicService.getCurrentSong();
            AppStore.getInstance().put(2, MediaItemFactory.create(song.getTitle(), song.getArtist(), song.getPath(),
                    musicService.getPlaylistTitle(), isPlaying));
            adapter.updatePlayState(playlistPageIndex);
        }
    }

    /**
     * Maps each service state to the controls. PREPARING blocks input and shows the spinner until
     * STARTED re-enables input and hides it; every other state shows the play icon and clears the
     * playing flag. COMPLETED and STOPPED also reread song info, so the title, duration and
     * favorite icon follow whichever song the service now reports. ERROR first clears the player
     * and hides the spinner. With no service, no state is applied.
     */
    private void onPlayerStateChanged(PlayerState playerState) {
        PlaylistPagerAdapter adapter = (PlaylistPagerAdapter) viewPager.getAdapter();
        if (musicService != null) {
            switch (playerState) {
                case IDLE:
                case INITIALIZED:
                    playButton.setImageResource(R.drawable.ic_play_max);
                    adapter.setPlaying(playerPageIndex, false);
                    broadcastPlayState(adapter, false);
                    break;
                case PREPARING:
                    canControl = false;
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case STARTED:
                    canControl = true;
                    progressBar.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.ic_pause_max);
                    adapter.setPlaying(playerPageIndex, true);
                    broadcastPlayState(adapter, true);
                    break;
                case PAUSED:
                    playButton.setImageResource(R.drawable.ic_play_max);
                    adapter.setPlaying(playerPageIndex, false);
                    broadcastPlayState(adapter, false);
                    break;
                case COMPLETED:
                case STOPPED:
                    playButton.setImageResource(R.drawable.ic_play_max);
                    adapter.setPlaying(playerPageIndex, false);
                    broadcastPlayState(adapter, false);
                    updateSongInfo();
                    break;
                case ERROR:
                    musicService.clearPlayer();
                    progressBar.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.ic_play_max);
                    adapter.setPlaying(playerPageIndex, false);
                    broadcastPlayState(adapter, false);
                    break;
                case RELEASE:
                    playButton.setImageResource(R.drawable.ic_play_max);
                    adapter.setPlaying(playerPageIndex, false);
                    broadcastPlayState(adapter, false);
                    break;
            }
        }
    }

    /**
     * Linear scan with an exact, case-sensitive name compare, so "favorites" and "Favorites" count
     * as different lists; an empty list gives false.
     */
    private boolean playlistExists(String name, List<Playlist> listPlaylist) {
        boolean exists = false;
        for (int i = 0; i < listPlaylist.size(); i++) {
            Playlist playlist = listPlaylist.get(i);
            if (name.equals(playlist.getName())) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Lists every playlist from PlaylistManager in the order it returns them, then appends a "+"
     * entry at index playlists.size(). Choosing "+" opens the new-playlist dialog; choosing a name
     * adds the current song to that playlist and refreshes the playlist host.
     */
    private void showAddToPlaylistMenu(View anchor) {
        anchorView = anchor;
        final PopupMenu popup = new PopupMenu(PlayerActivity.this, anchor);
        Menu menu = popup.getMenu();
        final List<Playlist> playlists = PlaylistManager.getInstance(this).getAllPlaylists();
        for (int i = 0; i < playlists.size(); i++) {
            Playlist playlist = playlists.get(i);
            menu.add(playlist.getName());
        }
        MenuItem addItem = menu.add("+");
        // Spaces pad the label so the green background span forms a wider band around the plus
        // sign; all four spans cover the whole string.
        SpannableString addTitle = new SpannableString("        +        ");
        addTitle.setSpan(new BackgroundColorSpan(ContextCompat.getColor(this, R.color.green_common)), 0,
                addTitle.length(), 0);
        addTitle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, addTitle.length(), 0);
        addTitle.setSpan(new RelativeSizeSpan(1.4f), 0, addTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        addTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, addTitle.length(), 0);
        addItem.setTitle(addTitle);
        // The listener is attached after show, but both run in the same main-thread task, so it is
        // in place before any tap is handled.
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The "+" entry is found by position, the slot after all playlist entries, not by
                // title.
                if (popup.getMenu().getItem(playlists.size()).equals(item)) {
                    showNewPlaylistDialog();
                } else {
                    // The menu title doubles as the playlist name passed to addTracks, so it must
                    // match a stored name exactly.
                    String playlistTitle = item.getTitle().toString();
                    List<Song> songs = new ArrayList<Song>();
                    songs.add(musicService.getCurrentSong());
                    PlaylistManager.getInstance(PlayerActivity.this).addTracks(songs, playlistTitle);
                    Toast toast = Toast.makeText(PlayerActivity.this, R.string.msg_added_song_to_playlist,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // Tells the playlist host to reload so its lists reflect the added song.
                    PlaylistHostFragment.requestRefresh();
                }

                return true;
            }
        });
    }

    /**
     * Writes a MediaStore audio row for the song's file path, flagged as ringtone and music, and
     * sets that row's URI as the default phone ringtone. Any exception, including a refusal from
     * the content resolver or from the settings write, ends in the failure toast.
     */
    private void setAsRingtone(Song song) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, song.getPath());
            values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, song.getArtist());
            values.put(MediaStore.Audio.AudioColumns.DURATION, song.getDuration());
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

            // getContentUriForPath picks the internal or external audio table from the file path,
            // so the delete and insert below hit the table that holds this file.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.getPath());

            // Deleting any row with the same DATA path first means the insert adds one fresh row
            // for the file instead of a second one.
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{song.getPath()});

            Uri newUri = getContentResolver().insert(uri, values);
            // A null newUri from a rejected insert is passed on as is.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
            Toast toast = Toast.makeText(this, "[" + song.getTitle() + "] " + getString(R.string.msg_set_as_ringtone_success),
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, R.string.msg_set_as_ringtone_failed, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * With onlyUpdateUI true, only the icon is matched to the service's shuffle flag; with false,
     * the flag is flipped in the service and the icon follows. No service means no change.
     */
    private void updateShuffleIcon(boolean onlyUpdateUI) {
        if (musicService != null) {
            boolean isShuffle = musicService.isShuffle();
            if (onlyUpdateUI) {
                if (isShuffle) {
                    shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
                } else {
                    shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
                }
            } else {
                if (isShuffle) {
                    musicService.setShuffle(false);
                    shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
                } else {
                    musicService.setShuffle(true);
                    shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
                }
            }
        }
    }

    /**
     * A null mode is first saved to the service as REPEAT_NONE. With onlyUpdateUI true the icon
     * just mirrors the mode; otherwise a tap cycles NONE to ALL to CURRENT and back to NONE, for
     * example REPEAT_ALL becomes REPEAT_CURRENT with the repeat-one icon.
     */
    private void updateRepeatIcon(boolean onlyUpdateUI) {
        if (musicService != null) {
            RepeatMode repeatMode = musicService.getRepeatMode();
            if (repeatMode == null) {
                repeatMode = RepeatMode.REPEAT_NONE;
                musicService.setRepeatMode(repeatMode);
            }
            if (onlyUpdateUI) {
                if (repeatMode == RepeatMode.REPEAT_NONE) {
                    repeatButton.setImageResource(R.drawable.ic_no_repeat);
                } else if (repeatMode == RepeatMode.REPEAT_ALL) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_all);
                } else if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_one);
                }
            } else {
                if (repeatMode == RepeatMode.REPEAT_NONE) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_ALL);
                    repeatButton.setImageResource(R.drawable.ic_repeat_all);
                } else if (repeatMode == RepeatMode.REPEAT_ALL) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_CURRENT);
                    repeatButton.setImageResource(R.drawable.ic_repeat_one);
                } else if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_NONE);
                    repeatButton.setImageResource(R.drawable.ic_no_repeat);
                }
            }
        }
    }

    /**
     * A song counts as a favorite only when title, artist and path all equal those of an entry in
     * the "Favorites" list; a null song gives false.
     */
    private boolean isFavorite(Song song) {
        boolean isFavorite = false;
        if (song != null) {
            List<Song> favorites = PlaylistManager.getInstance(this).getTracks("Favorites");
            for (int i = 0; i < favorites.size(); i++) {
                Song favorite = favorites.get(i);
                if (song.getTitle().equals(favorite.getTitle()) && song.getArtist().equals(favorite.getArtist())
                        && song.getPath().equals(favorite.getPath())) {
                    isFavorite = true;
                    break;
                }
            }
        }
        return isFavorite;
    }

    /**
     * Deletes from "Favorites" by title alone, while isFavorite matches on title, artist and path
     * together.
     */
    private void removeFromFavorites(Song song) {
        PlaylistManager.getInstance(this).deleteTrack(song.getTitle(), "Favorites");
        Toast toast = Toast.makeText(this, R.string.msg_removed_song_to_favorite, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // refresh the other fragments
        PlaylistHostFragment.requestRefresh();
        FavoriteNotifier.requestRefresh();
    }

    /**
     * Hands the service's current playlist to the adapter so the playlist page lists it; no
     * service means no change.
     */
    private void refreshPlaylistAdapter() {
        PlaylistPagerAdapter adapter = (PlaylistPagerAdapter) viewPager.getAdapter();
        if (musicService != null) {
            adapter.setPlaylist(musicService.getPlaylist());
        }
    }

    /**
     * Redraws the song header from the service: title, artist, a reset position label, the
     * duration, the player page's song, the favorite icon and the shared play state. A duration
     * string of "215000" gives durationMs 215000; a non-numeric one gives 0. Anything that throws,
     * such as a missing current song, is printed and leaves the rest of the header as it was.
     */
    private void updateSongInfo() {
        try {
            if (musicService != null) {
                Song song = musicService.getCurrentSong();
                titleView.setText(song.getTitle());
                artistView.setText(song.getArtist());
                positionView.setText(R.string.default_position);
                try {
                    durationMs = Integer.valueOf(song.getDuration());
                } catch (Exception e) {
                    durationMs = 0;
                }
                durationView.setText(AppUtils.formatDuration(durationMs));
                PlaylistPagerAdapter adapter = (PlaylistPagerAdapter) viewPager.getAdapter();
                adapter.setSong(playerPageIndex, song);
                updateFavoriteIcon();
                broadcastPlayState(adapter, musicService.isPlaying());
                adapter.refreshPage(playerPageIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While bound, reads the service position every 250 ms: under 1000 ms shows the default label,
     * otherwise the formatted time, and the bar gets the AppUtils percentage of position over
     * durationMs. Once it finds the flag false or the service gone, it stops reposting and the
     * chain ends until started again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isServiceBound && musicService != null) {
                int currentPosition = musicService.getCurrentPosition();
                if (currentPosition < 1000) {
                    positionView.setText(R.string.default_position);
                } else {
                    positionView.setText(AppUtils.formatDuration(currentPosition));
                }
                seekBar.setProgress(AppUtils.percentage(currentPosition, durationMs));
                handler.postDelayed(this, 250);
            }
        }
    };

    /**
     * The first tick runs 250 ms later; after that the runnable reposts itself.
     */
    private void startProgressUpdates() {
        handler.postDelayed(progressUpdater, 250);
    }

    /**
     * Fills the secondary track so the whole song reads as available; onProgressChanged compares
     * drag progress with this value.
     */
    private void markBufferFull() {
        seekBar.setSecondaryProgress(100);
    }

    /**
     * Creates the "Favorites" list on first use and refreshes the host so the new list appears,
     * then adds the current song and notifies both the favorites view and the playlist host. Any
     * exception, such as no bound service, is dropped with no toast and no icon change.
     */
    private void addToFavorites() {
        try {
            if (PlaylistManager.getInstance(this).getPlaylist("Favorites") == null) {
                PlaylistManager.getInstance(this).createPlaylist("Favorites");

                // Refresh playlist fragment
                PlaylistHostFragment.requestRefresh();
            }
            List<Song> songs = new ArrayList<Song>();
            songs.add(musicService.getCurrentSong());
            PlaylistManager.getInstance(this).addTracks(songs, "Favorites");
            Toast toast = Toast.makeText(this, R.string.msg_added_song_to_favorite,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            FavoriteNotifier.requestRefresh();
            PlaylistHostFragment.requestRefresh();

            favoriteButton.setImageResource(R.drawable.ic_favorite_active);
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks any installed audio-effect panel to open for the service's audio session. Request code
     * 3 has no branch in onActivityResult. With no activity to handle the intent, or no service,
     * the exception leads to the unsupported toast.
     */
    private void openEqualizer() {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, musicService.getAudioSessionId());
            startActivityForResult(intent, 3);
        } catch (Exception ex) {
            Toast.makeText(this, R.string.msg_no_support_sound_effect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs asynchronously after bindService in onStart. The order matters: the service is stored
     * first, the adapter and icons read from it, and the bound flag is set before
     * startProgressUpdates so the first tick keeps going; song info is loaded again after the
     * state sync and buffer mark.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicServiceLocal.LocalBinder binder = (MusicServiceLocal.LocalBinder) service;
            musicService = binder.getService();
            refreshPlaylistAdapter();
            updateRepeatIcon(true);
            updateShuffleIcon(true);
            isServiceBound = true;
            updateSongInfo();
            onPlayerStateChanged(musicService.getPlayerState());
            startProgressUpdates();
            markBufferFull();
            updateSongInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing these stops progressUpdater on its next tick and makes the null checks in
            // the UI helpers skip work.
            isServiceBound = false;
            musicService = null;
        }
    };

    /**
     * Requires a bound service; when called from updateSongInfo, a failure here is caught by that
     * method's try.
     */
    private void updateFavoriteIcon() {
        if (isFavorite(musicService.getCurrentSong())) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_active);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite);
        }
    }

    /**
     * Opens a one-line name dialog and forces the soft keyboard up. An empty name gives a toast;
     * an exact "Favorites" is lowered to "favorites", so it is stored apart from the favorites
     * list; a name already present gives a toast; any other name creates the playlist. Both
     * buttons hide the keyboard.
     */
    private void showNewPlaylistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_new_playlist_title);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.add_new_playlist_hint);
        input.setSingleLine();
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setView(input);

        builder.setPositiveButton(R.string.msg_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                String name = input.getText().toString();
                if (name.isEmpty()) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    if (name.equals("Favorites")) {
                        name = name.toLowerCase();
                    }

                    List<Playlist> listPlaylist = PlaylistManager.getInstance(getApplicationContext()).getAllPlaylists();
                    if (playlistExists(name, listPlaylist)) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        PlaylistManager.getInstance(getApplicationContext()).createPlaylist(name);
                    }
                }
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });
        // Dismiss fires after either button or a back press; it closes the keyboard and reopens
        // the add-to-playlist menu at the saved anchor so a new list can be picked at once.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppUtils.toggleKeyboard(PlayerActivity.this, false);
                if (anchorView != null) {
                    showAddToPlaylistMenu(anchorView);
                }
            }
        });
        builder.show();
    }

    /**
     * Called by pager fragments when a row is tapped; needs a bound service. The bar is reset to 0
     * of a 100 scale before the song info and progress updates restart.
     */
    @Override
    public void onSongSelected(Song song) {
        musicService.setCurrentSong(song);
        musicService.play();
        seekBar.setProgress(0);
        seekBar.setMax(100);
        updateSongInfo();
        startProgressUpdates();
        markBufferFull();
    }

    /**
     * Attaches load listeners to the two shared playlist ad views made in onCreate, and returns
     * early if either is missing. On load, the view is shown, its flag is set and the playlist
     * page is refreshed so it can place the ad; on failure, the view is hidden and the flag
     * cleared.
     */
    public void loadAds() {
        if (Animations.playlistAd == null || Animations.playlistAdAlt == null) {
            return;
        }
        Animations.playlistAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Animations.playlistAd.setVisibility(View.VISIBLE);
                Animations.isPlaylistAdEnabled = true;
                refreshCurrentFragment();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.playlistAd.setVisibility(View.GONE);
                Animations.isPlaylistAdEnabled = false;
            }
        });
        Animations.playlistAdAlt.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Animations.playlistAdAlt.setVisibility(View.VISIBLE);
                Animations.isPlaylistAltAdEnabled = true;
                refreshCurrentFragment();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.playlistAdAlt.setVisibility(View.GONE);
                Animations.isPlaylistAltAdEnabled = false;
            }
        });
    }

    /**
     * Builds the "android:switcher:<pager id>:<position>" tag that the support
     * FragmentPagerAdapter gives its pages, then refreshes page 0 whichever page is on screen. A
     * missing fragment is skipped; a found one must implement RefreshableFragment for the cast.
     */
    public void refreshCurrentFragment() {
        String tag = "android:switcher:" + viewPager.getId() + ":" + playlistPageIndex;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            ((RefreshableFragment) fragment).refresh();
        }
    }

    /**
     * Request code 2 is the background chooser started by the background button; its result is a
     * drawable resource id, with bg1 when the extra is absent. Only the current layout changes
     * here; the preferences value is not written.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && data != null) {
            int wallpaperResId = data.getIntExtra("SELECTED_WALLPAPER", R.drawable.bg1);
            backgroundLayout.setBackgroundResource(wallpaperResId);
        }
    }

    /**
     * Same exit path as the home button: it raises the interstitial counter and flags for
     * MainActivity, then finishes without calling the superclass handler.
     */
    @Override
    public void onBackPressed() {
        MainActivity.shouldShowAd = true;
        Animations.interstitialCounter = Animations.interstitialCounter + 1;
        Animations.interstitialPending = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState stops the fragment manager from restoring old
        // pager fragments, so the adapter built below starts from fresh pages.
        super.onCreate(null);

        setContentView(R.layout.activity_player);

        controlLayout = (RelativeLayout) findViewById(R.id.rl_control_music);
        adContainer = (ViewGroup) findViewById(R.id.ll_ads_container_empty_7);
        adRetryCount = 0;
        // The control panel starts with no bottom margin; if a banner loaded earlier in the
        // process, the container is hidden and, 900 ms later, shown again with a 65 dp bottom
        // margin that keeps the controls above it.
        AppUtils.showBannerAd(this.adContainer);
        final RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
        controlParams.setMargins(0, 0, 0, 0);
        if (Animations.adsLoaded) {
            this.adContainer.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    controlParams.setMargins(0, 0, 0, AppUtils.dpToPx(65, PlayerActivity.this));
                    adContainer.setVisibility(View.VISIBLE);
                }
            }, 900);
        }

        // The banner lives in a static field and is created only once; its listener is set again
        // on each create so it points at this activity's views.
        if (Animations.bannerAd == null) {
            Animations.bannerAd = AppUtils.createBannerAd(this);
        }
        if (Animations.bannerAd != null) {
            Animations.bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
                    if (!Animations.adsLoaded) {
                        params.setMargins(0, 0, 0, AppUtils.dpToPx(65, PlayerActivity.this));
                    }
                    Animations.adsLoaded = true;

                    adContainer.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adContainer.setVisibility(View.VISIBLE);
                        }
                    }, 900);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Reloads up to 5 times with the shared request; after the fifth failure the
                    // banner is hidden, the bottom margin removed and the loaded flag cleared.
                    if (adRetryCount < 5) {
                        // retry ad in 5 times.
                        Animations.bannerAd.loadAd(Animations.adRequest);
                        adRetryCount++;
                    } else {
                        Animations.bannerAd.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        Animations.adsLoaded = false;
                    }
                }
            });
        }

        backgroundLayout = (RelativeLayout) findViewById(R.id.rl_app_bg);
        SharedPreferences preferences = getSharedPreferences("com.garmerex.andlocalmusic.WALLPAPER_PREF",
                Context.MODE_PRIVATE);
        // The stored value is used directly as a drawable resource id, with bg1 as the default.
        int wallpaperResId = preferences.getInt("WALLPAPER_INDEX", R.drawable.bg1);
        backgroundLayout.setBackgroundResource(wallpaperResId);

        playlistIndicator = (ImageView) findViewById(R.id.iv_playlist_indicator);
        playerIndicator = (ImageView) findViewById(R.id.iv_player_indicator);
        playerIndicator.setImageResource(R.drawable.dot_green);

        viewPager = (ViewPager) findViewById(R.id.vp_playlist);
        titleView = (TextView) findViewById(R.id.tv_song_title);
        // Selected text views let long titles and artists scroll as marquees, if the layout
        // enables that.
        titleView.setSelected(true);
        artistView = (TextView) findViewById(R.id.tv_song_artist);
        artistView.setSelected(true);
        positionView = (TextView) findViewById(R.id.tv_position);
        durationView = (TextView) findViewById(R.id.tv_duration);

        PlaylistPagerAdapter adapter = new PlaylistPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(playerPageIndex);
        // A limit of 4 exceeds the two pages, so both fragments stay alive while the user swipes.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // No-op
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // No-op
            }

            @Override
            public void onPageSelected(int pagerPosition) {
                if (pagerPosition == playlistPageIndex) {
                    playlistIndicator.setImageResource(R.drawable.dot_green);
                    playerIndicator.setImageResource(R.drawable.dot_white);
                } else {
                    playerIndicator.setImageResource(R.drawable.dot_green);
                    playlistIndicator.setImageResource(R.drawable.dot_white);
                }
                refreshPlaylistAdapter();
                refreshCurrentFragment();
            }
        });

        ImageButton homeButton = (ImageButton) findViewById(R.id.ib_home);
        ImageButton bgButton = (ImageButton) findViewById(R.id.ib_bg);
        ImageButton timerButton = (ImageButton) findViewById(R.id.ib_timer);
        ImageButton moreButton = (ImageButton) findViewById(R.id.ib_more);
        playButton = (ImageButton) findViewById(R.id.ib_play);
        progressBar = (ProgressBar) findViewById(R.id.ib_progress);
        favoriteButton = (ImageView) findViewById(R.id.ib_favorite);
        addSongButton = (ImageView) findViewById(R.id.ib_add_song);
        addSongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                showAddToPlaylistMenu(v);
            }
        });
        // Needs a bound service; toggles membership using the same three-field match as isFavorite
        // and sets the icon to the new state.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                Song currentSong = musicService.getCurrentSong();
                if (isFavorite(currentSong)) {
                    removeFromFavorites(currentSong);
                    favoriteButton.setImageResource(R.drawable.ic_favorite);
                } else {
                    addToFavorites();
                    favoriteButton.setImageResource(R.drawable.ic_favorite_active);
                }
            }
        });
        // Tints the spinner white so it shows over the wallpaper.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor
                (this, R.color.white), PorterDuff.Mode.MULTIPLY);
        ImageButton prevButton = (ImageButton) findViewById(R.id.ib_prev);
        ImageButton nextButton = (ImageButton) findViewById(R.id.ib_next);

        shuffleButton = (ImageView) findViewById(R.id.ib_shuffle);
        repeatButton = (ImageView) findViewById(R.id.ib_repeat);

        seekBar = (SeekBar) findViewById(R.id.sb_progress);
        seekBar.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.green_common),
                PorterDuff.Mode.SRC_IN);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);
                if (canControl) {
                    int duration = musicService.getDuration();
                    int position = AppUtils.scaleToMillis(seekBar.getProgress(), duration);
                    musicService.seekTo(position);
                    startProgressUpdates();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the updater so its ticks do not overwrite the thumb during a drag.
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (progress < seekBar.getSecondaryProgress()) {
                        seekBar.setProgress(progress);
                    }
                    // Previews the drag target: durationMs 200000 at progress 25 gives 50000 ms.
                    // The int product stays in range while durationMs is under about 21.4 million
                    // ms.
                    int position = durationMs * progress / 100;
                    positionView.setText(AppUtils.formatDuration(position));
                }
            }
        });

        // Returning home is the same as back: it bumps the interstitial counter, sets the flags
        // and closes this screen.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.shouldShowAd = true;
                v.startAnimation(Animations.fadeAnimation);
                Animations.interstitialCounter = Animations.interstitialCounter + 1;
                Animations.interstitialPending = true;
                finish();
            }
        });

        bgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                Intent intent = new Intent(PlayerActivity.this, BgChooserActivity.class);
                // Request code 2 is the one onActivityResult checks to apply the chosen wallpaper.
                startActivityForResult(intent, 2);
            }
        });

        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);

                // The dialog reads and writes the stop time through the service; it is shown with
                // the platform fragment manager, so StopTimerDialog has to be a platform dialog
                // fragment.
                StopTimerDialog timerDialog = new StopTimerDialog();
                timerDialog.setTimerListener(new StopTimerDialog.StopTimerListener() {
                    @Override
                    public long getStopTime() {
                        return musicService.getTimer();
                    }

                    @Override
                    public void setStopTime(long timeMillis) {
                        musicService.setTimer(timeMillis);
                    }
                });
                timerDialog.show(getFragmentManager(), "Timer Dialog");
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                showMoreMenu(v);
            }
        });

        // Only sends the command; the icon changes later when the service broadcasts its new
        // state.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                if (canControl) {
                    if (musicService.isPlaying()) {
                        musicService.pause();
                    } else {
                        musicService.resume();
                    }
                }
            }
        });

        // Clears the player page's playing flag before moving to the previous track; the later
        // STARTED broadcast sets it again. Exceptions, for example with no bound service, are
        // dropped.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                PlaylistPagerAdapter adapter = (PlaylistPagerAdapter) viewPager.getAdapter();
                adapter.setPlaying(playerPageIndex, false);
                try {
                    musicService.playPrevious();
                    updateSongInfo();
                } catch (Exception e) {
                }
            }
        });

        // Same steps as previous, moving forward through the service's list.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                PlaylistPagerAdapter adapter = (PlaylistPagerAdapter) viewPager.getAdapter();
                adapter.setPlaying(playerPageIndex, false);
                try {
                    musicService.playNext();
                    updateSongInfo();
                } catch (Exception e) {
                }
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                updateShuffleIcon(false);
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                updateRepeatIcon(false);
            }
        });

        // Two playlist ad views are kept statically for the playlist page and stay hidden until
        // their listeners report a load.
        Animations.playlistAd = AppUtils.createPlaylistAd(this);
        Animations.playlistAdAlt = AppUtils.createPlaylistAd(this);
        Animations.playlistAd.setVisibility(View.GONE);
        Animations.playlistAdAlt.setVisibility(View.GONE);
        loadAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppSettings.resumedFromPlayer) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The intent is built once and reused for each bind; BIND_AUTO_CREATE starts the service
        // if it is not running.
        if (serviceIntent == null) {
            serviceIntent = new Intent(getApplicationContext(), MusicServiceLocal.class);
        }
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The receiver listens for both service broadcasts; registering here and unregistering in
        // onStop keeps it active only while the screen is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PLAYER_CHANGE_STATE_ALM");
        filter.addAction("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
        registerReceiver(playerReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops any queued tick at once, so no progress update runs while the screen is stopped.
        handler.removeCallbacks(progressUpdater);
        // Always unbinds, since onStart always binds, even when the connection has not arrived
        // yet or was lost. The flag is cleared first, so the updater also stops. The receiver
        // registered in onStart is always unregistered here, keeping the two calls paired.
        isServiceBound = false;
        unbindService(serviceConnection);
        unregisterReceiver(playerReceiver);
    }

    /**
     * The state action carries a PlayerState in the "PLAYER_STATE_ALM" extra and goes to
     * onPlayerStateChanged; the next/previous action rereads the song header. The two checks are
     * separate, but an intent has only one action, so at most one runs.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_PLAYER_CHANGE_STATE_ALM".equals(intent.getAction())) {
                PlayerState playerState = (PlayerState) intent
                        .getSerializableExtra("PLAYER_STATE_ALM");
                onPlayerStateChanged(playerState);
            }
            if ("ACTION_NEXT_PREV_FROM_SERVICE_ALM".equals(intent.getAction())) {
                updateSongInfo();
            }
        }
    };
}
