/*
 * Lets the user tick songs from the shared song list and add them to a named playlist or to
 * favorites. onCreate reads the target title and a favorites flag from the intent, then posts
 * loadSongs, which fills the list from AppStore and sizes selectedFlags to match. Item taps flip
 * both selectedFlags and the adapter's own selection, and the save button collects the ticked
 * songs in list order and hands them to PlaylistManager. Leaving by the back arrow, by system back
 * or by a successful save first asks either FavoriteNotifier or PlaylistHostFragment to refresh,
 * chosen by the favorites flag.
 */
package com.garmerex.offline.mp3.music.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.adapter.PlaylistAddSongAdapter;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist.FavoriteNotifier;
import com.garmerex.offline.mp3.music.playlist.PlaylistHostFragment;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.ui.Animations;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAddSongActivity extends AppCompatActivity {

    private PlaylistAddSongAdapter songAdapter;
    private List<Song> songs;
    private TextView noSongText;
    private ImageView noSongImage;
    /**
     * One flag per entry of songs at the same index; loadSongs rebuilds it and getSelectedSongs
     * reads it.
     */
    private boolean[] selectedFlags;
    private boolean isAddingToFavorite;
    private String playlistTitle;

    /**
     * Set true in onCreate; being static, it is shared across instances and readable from other
     * classes.
     */
    public static boolean isActive = false;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_add_song);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ((ImageView) toolbar.findViewById(R.id.ib_add_song_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                // Going back without saving still requests a refresh, so the calling screen
                // redraws either way.
                if (isAddingToFavorite) {
                    FavoriteNotifier.requestRefresh();
                } else {
                    PlaylistHostFragment.requestDetail();
                }
                finish();
            }
        });

        ((ImageButton) toolbar.findViewById(R.id.ib_add_song_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                List<Song> selected = getSelectedSongs();
                // An empty selection keeps the activity open and shows a centered toast instead of
                // saving.
                if (selected.size() > 0) {
                    PlaylistManager.getInstance(PlaylistAddSongActivity.this).addTracks(selected, playlistTitle);
                    if (isAddingToFavorite) {
                        Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT).show();
                        FavoriteNotifier.requestRefresh();
                    } else {
                        Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_add_song_to_playlist_ok, Toast.LENGTH_SHORT).show();
                        PlaylistHostFragment.requestDetail();
                    }
                    finish();
                } else {
                    Toast nothingSelectedToast = Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_add_at_least_one_song, Toast.LENGTH_SHORT);
                    nothingSelectedToast.setGravity(Gravity.CENTER, 0, 0);
                    nothingSelectedToast.show();
                }
            }
        });
    }

    private void loadSongs() {
        List<Song> storedSongs;
        try {
            // Slot 0 of AppStore is cast to the song list, and any exception thrown here leaves an
            // empty list instead.
            storedSongs = (List<Song>) AppStore.getInstance().get(0);
        } catch (Exception e) {
            storedSongs = new ArrayList<>();
        }

        // The flags array is rebuilt even when the list is empty, so a zero-length array replaces
        // the null one and getSelectedSongs then returns nothing.
        selectedFlags = new boolean[storedSongs.size()];
        if (storedSongs.size() > 0) {
            songs.clear();
            songs.addAll(storedSongs);

            noSongImage.setVisibility(View.GONE);
            noSongText.setVisibility(View.GONE);
        } else {
            noSongImage.setVisibility(View.VISIBLE);
            noSongText.setVisibility(View.VISIBLE);
        }
        // The adapter's selection is cleared together with the fresh flags array so that the two
        // stay in step.
        songAdapter.resetSelection();
        songAdapter.notifyDataSetChanged();
    }

    private List<Song> getSelectedSongs() {
        List<Song> result = new ArrayList<>();
        // Walks the flags in index order, so with flags [false, true, true] over songs A, B, C the
        // result is [B, C].
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i]) {
                result.add(songs.get(i));
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (isAddingToFavorite) {
            FavoriteNotifier.requestRefresh();
        } else {
            PlaylistHostFragment.requestDetail();
        }
        // The refresh request is made before super.onBackPressed() finishes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        setContentView(R.layout.activity_playlist_add_song);
        setupToolbar();
        isActive = true;

        TextView tvPlaylistName = (TextView) findViewById(R.id.tv_add_song_selected);
        tvPlaylistName.setSelected(true);

        Intent intent = getIntent();
        if (intent != null) {
            playlistTitle = intent.getStringExtra("SELECTED_PLAYLIST_TITLE");
            isAddingToFavorite = intent.getBooleanExtra("IS_ADDING_TO_FAVORITE", false);
        }
        // If the intent or the extra is missing, playlistTitle is null and the label shows as
        // empty.
        tvPlaylistName.setText(playlistTitle);

        noSongText = (TextView) findViewById(R.id.tv_add_song_no_song);
        noSongImage = (ImageView) findViewById(R.id.iv_add_song_no_song);

        songs = new ArrayList<>();
        ListView lvSong = (ListView) findViewById(R.id.lv_add_song);
        songAdapter = new PlaylistAddSongAdapter(this, songs);
        lvSong.setAdapter(songAdapter);
        // Posting defers loading until onCreate has returned. Until then selectedFlags is null and
        // the list is empty, so no item can be tapped yet.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });

        lvSong.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes selectedFlags directly, which holds because the flags and the
                // list are both set by the same loadSongs call.
                if (selectedFlags[position]) {
                    selectedFlags[position] = false;
                    songAdapter.setSelected(position, false);
                } else {
                    selectedFlags[position] = true;
                    songAdapter.setSelected(position, true);
                }
                songAdapter.notifyDataSetChanged();
            }
        });

    }

}
