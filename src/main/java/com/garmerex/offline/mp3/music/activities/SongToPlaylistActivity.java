/*
 * Lets the user add one song to any number of playlists, or create a new playlist first. onCreate
 * matches the song from the intent against the shared song list, sets up the playlist list and
 * posts loadPlaylists. loadPlaylists reads all playlists from PlaylistManager, sizes
 * checkedPlaylists to match, and switches the empty-state views and the save button. Taps flip a
 * playlist's flag and the adapter's check together, and save adds the song to each checked
 * playlist by name. The new-playlist dialog creates a playlist and reloads the list, and leaving
 * by the back arrow, by system back or by saving asks PlaylistHostFragment to refresh.
 */
package com.garmerex.offline.mp3.music.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.adapter.SongPickerAdapter;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.model.Playlist;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist.PlaylistHostFragment;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.garmerex.offline.mp3.music.ui.Animations;

import java.util.ArrayList;
import java.util.List;

public class SongToPlaylistActivity extends AppCompatActivity {

    private SongPickerAdapter playlistAdapter;
    private Song song;
    private List<Playlist> playlists;
    /**
     * One flag per entry of playlists at the same index; it is rebuilt on every loadPlaylists
     * call.
     */
    private boolean[] checkedPlaylists;
    private TextView noPlaylistText;
    private ImageView noPlaylistImage;
    private ImageButton saveButton;

    /**
     * Exact, case-sensitive name match against the playlists loaded so far; an empty list gives
     * false.
     */
    private boolean playlistExists(String name) {
        for (int i = 0; i < playlists.size(); i++) {
            if (name.equals(playlists.get(i).getName())) {
                return true;
            }
        }
        return false;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_song_to_pl);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ((ImageButton) toolbar.findViewById(R.id.ib_song_to_pl_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                // Going back without saving still requests a refresh of the playlist screen.
                PlaylistHostFragment.requestRefresh();
                finish();
            }
        });

        saveButton = (ImageButton) toolbar.findViewById(R.id.ib_song_to_pl_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                List<Playlist> checked = getSelectedPlaylists();
                if (checked.size() > 0) {
                    List<Song> selected = new ArrayList<>();
                    // addTracks takes a list, so the single song is wrapped in one.
                    selected.add(song);

                    for (int i = 0; i < checked.size(); i++) {
                        // One addTracks call per checked playlist, keyed by name; with two
                        // playlists checked, the song is added twice, once to each.
                        PlaylistManager.getInstance(SongToPlaylistActivity.this).addTracks(selected, checked.get(i).getName());
                    }
                    Toast.makeText(SongToPlaylistActivity.this, R.string.msg_add_song_to_playlist_ok, Toast.LENGTH_SHORT).show();
                    PlaylistHostFragment.requestRefresh();
                    finish();
                } else {
                    Toast nothingSelectedToast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_add_at_least_one_playlist, Toast.LENGTH_SHORT);
                    nothingSelectedToast.setGravity(Gravity.CENTER, 0, 0);
                    nothingSelectedToast.show();
                }
            }
        });
    }

    private List<Playlist> getSelectedPlaylists() {
        List<Playlist> lists = new ArrayList<>();
        // Walks the flags in list order, so flags [true, false, true] over playlists P, Q, R give
        // [P, R].
        for (int i = 0; i < checkedPlaylists.length; i++) {
            if (checkedPlaylists[i]) {
                lists.add(playlists.get(i));
            }
        }
        return lists;
    }

    private void loadPlaylists() {
        List<Playlist> list = PlaylistManager.getInstance(SongToPlaylistActivity.this).getAllPlaylists();
        // The flags are rebuilt on every load, so creating a new playlist clears any earlier
        // checks.
        checkedPlaylists = new boolean[list.size()];
        if (list.size() > 0) {
            playlists.clear();
            playlists.addAll(list);

            // The save button only shows when there is at least one playlist to tick.
            saveButton.setVisibility(View.VISIBLE);
            noPlaylistImage.setVisibility(View.GONE);
            noPlaylistText.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
            noPlaylistImage.setVisibility(View.VISIBLE);
            noPlaylistText.setVisibility(View.VISIBLE);
        }
        // Clearing the adapter's checks keeps its state in step with the fresh flags array.
        playlistAdapter.resetChecked();
        playlistAdapter.notifyDataSetChanged();
    }

    private void showNewPlaylistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_new_playlist_title);

        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setHint(R.string.add_new_playlist_hint);
        editText.setSingleLine();
        editText.setPadding(50, 20, 20, 20);
        editText.requestFocus();
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up while the dialog is being built so the user can type at
        // once.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setView(editText);

        builder.setPositiveButton(R.string.msg_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString();
                // Only a zero-length name is rejected; a name made only of spaces passes this
                // check.
                if (name.isEmpty()) {
                    Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Only the exact text "Favorites" is lowercased to "favorites"; other casings
                    // such as "FAVORITES" pass unchanged.
                    if (name.equals("Favorites")) {
                        name = name.toLowerCase();
                    }
                    // The duplicate check runs on the name after any lowercasing above.
                    if (playlistExists(name)) {
                        Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        PlaylistManager.getInstance(SongToPlaylistActivity.this).createPlaylist(name);
                        // Reloading picks up the new playlist and resets every check.
                        loadPlaylists();
                    }
                }
                // Runs after every outcome, so the keyboard also closes when the name is rejected.
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                // cancel() also dismisses the dialog, so the dismiss listener below runs as well.
                dialog.cancel();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Hides the soft keyboard for every way the dialog closes.
                AppUtils.toggleKeyboard(SongToPlaylistActivity.this, false);
            }
        });

        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Requests a refresh before super finishes the activity, the same as the toolbar back
        // arrow does.
        PlaylistHostFragment.requestRefresh();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        setContentView(R.layout.activity_song_to_playlist);
        setupToolbar();

        TextView tvSongName = (TextView) findViewById(R.id.tv_song_to_pl_selected);
        tvSongName.setSelected(true);

        Intent intent = getIntent();
        if (intent != null) {
            // The entry in the shared list that matches title, artist and path is used; the last
            // match wins. With no such entry, as when the shared list is empty, the passed song is
            // used.
            Song passedSong = (Song) intent.getSerializableExtra("SELECTED_SONG");
            song = passedSong;
            List<Song> songs;
            try {
                songs = (List<Song>) AppStore.getInstance().get(0);
            } catch (Exception e) {
                songs = new ArrayList<>();
            }
            // The null test makes a null stored list behave like an empty one.
            for (int i = 0; songs != null && i < songs.size(); i++) {
                Song storedSong = songs.get(i);
                if (passedSong.getTitle().equals(storedSong.getTitle()) &&
                        passedSong.getArtist().equals(storedSong.getArtist()) &&
                        passedSong.getPath().equals(storedSong.getPath())) {
                    song = storedSong;
                }
            }
        }

        // If the intent is missing, song is still null and this line throws.
        tvSongName.setText(song.getTitle());

        playlists = new ArrayList<>();
        ListView lvPlaylist = (ListView) findViewById(R.id.lv_song_to_pl_data);
        playlistAdapter = new SongPickerAdapter(this, playlists);
        lvPlaylist.setAdapter(playlistAdapter);

        noPlaylistImage = (ImageView) findViewById(R.id.iv_song_to_pl_no_pl);
        noPlaylistText = (TextView) findViewById(R.id.tv_song_to_pl_no_pl);

        ((Button) findViewById(R.id.btn_song_to_pl_add_playlist)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                showNewPlaylistDialog();
            }
        });

        // Posted so that loading runs after onCreate returns, once saveButton and the empty-state
        // views are assigned. Until then checkedPlaylists is null and the list is empty.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadPlaylists();
            }
        });

        lvPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes checkedPlaylists directly; the flags and the list both come
                // from the same loadPlaylists call.
                if (checkedPlaylists[position]) {
                    checkedPlaylists[position] = false;
                    playlistAdapter.setChecked(position, false);
                } else {
                    checkedPlaylists[position] = true;
                    playlistAdapter.setChecked(position, true);
                }
                playlistAdapter.notifyDataSetChanged();
            }
        });

    }

}
