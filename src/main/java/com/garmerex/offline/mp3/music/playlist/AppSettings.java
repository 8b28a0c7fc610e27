/*
 * Shows one playlist's tracks, named by the SELECTED_PLAYLIST_TITLE argument, in a RecyclerView
 * whose adapter shares the songs list, with ad entries mixed in among the songs. Each reload reads
 * the tracks from PlaylistManager and deletes any track that no longer matches the library list
 * stored in AppStore under key 0. It then refills songs and switches the empty-state views on or
 * off. Toolbar buttons open the add-song screen, open a menu for shuffle play and save-as copy, or
 * pop the back stack. Tapping a song either reopens the player or starts playback, using AppStore
 * keys 1 and 2 to tell which.
 */
package com.garmerex.offline.mp3.music.playlist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.MainActivity;
import com.garmerex.offline.mp3.music.activities.PlayerActivity;
import com.garmerex.offline.mp3.music.activities.PlaylistAddSongActivity;
import com.garmerex.offline.mp3.music.adapter.PlaylistDetailPopupAdapter;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.model.Playlist;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import android.support.v7.widget.DividerItemDecoration;
import com.garmerex.offline.mp3.music.ui.RecyclerItemClickHelper;
import com.google.android.gms.ads.NativeExpressAdView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Playlist detail page
 */
public class AppSettings extends Fragment {

    /**
     * Set to true when a tap on the song already playing opens PlayerActivity instead of
     * restarting it; being static, it is shared by every instance.
     */
    public static boolean resumedFromPlayer = false;
    private PlaylistDetailPopupAdapter adapter;
    private RecyclerView recyclerView;
    private String playlistTitle;
    /**
     * Same list instance the adapter holds, so it is cleared and refilled in place, never
     * replaced; it holds Song objects and ad entries, hence the Object type.
     */
    private List<Object> songs;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Library list read from AppStore key 0, refreshed on each reload of a non-empty playlist.
     */
    private List<Song> librarySongs;
    private ImageView emptyIcon;
    private TextView emptyText;
    /**
     * Holds the native ad shown while the playlist has no tracks.
     */
    private ViewGroup emptyAdsContainer;

    /**
     * Makes the layout's toolbar the action bar with its built-in title hidden and shows the
     * playlist name in its own TextView; playlistTitle must be set first, as onViewCreated does.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_pl_detail);
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleView = (TextView) toolbar.findViewById(R.id.tv_pl_detail_title);
        titleView.setText(playlistTitle);
        //add button
        ImageView addButton = (ImageView) toolbar.findViewById(R.id.ib_pl_detail_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(Animations.fadeAnimation);
                //show add-song activity
                Intent addIntent = new Intent(getActivity(), PlaylistAddSongActivity.class);
                // Uses the same extra key this fragment reads from its arguments, so the add
                // screen knows which playlist to fill.
                addIntent.putExtra("SELECTED_PLAYLIST_TITLE", playlistTitle);
                startActivity(addIntent);
            }
        });
        //more button
        ImageView moreButton = (ImageView) toolbar.findViewById(R.id.ib_pl_detail_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                showMoreMenu(v);
            }
        });
        //back button
        ImageView backButton = (ImageView) toolbar.findViewById(R.id.ib_pl_detail_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, not only
                // this fragment's.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    /**
     * Runs on the main thread and changes songs in place before notifyDataSetChanged, so the
     * adapter is told of every change in size. With tracks, ads are inserted and the empty views
     * hidden; with none, the list stays empty and the empty text and ad container are shown.
     */
    private void reloadSongs() {
        List<Song> data = loadPlaylistSongs();
        if (data.size() > 0) {
            //reload adapter too
            songs.clear();
            songs.addAll(data);
            // Ads go in only after the songs, so later positions checked with viewTypeAt already
            // count them.
            AppUtils.insertListAds(songs);
            emptyIcon.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyAdsContainer.setVisibility(View.GONE);
        } else {
            songs.clear();
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            //show icon if ads are disabled
            if (Animations.isAdEnabled) {
                emptyIcon.setVisibility(View.GONE);
            } else {
                emptyIcon.setVisibility(View.VISIBLE);
            }
            emptyAdsContainer.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        //dismiss progress
        refreshLayout.setRefreshing(false);
    }

    /**
     * Drops tracks from the stored playlist that no longer match an entry in the list under
     * AppStore key 0. The tracks are re-read once if anything was deleted. librarySongs is
     * assigned only when the playlist has tracks.
     */
    private List<Song> loadPlaylistSongs() {
        List<Song> data = PlaylistManager.getInstance(getActivity())
                .getTracks(playlistTitle);
        //remove items not exists in memory
        if (data.size() > 0) {
            librarySongs = (List<Song>) AppStore.getInstance().get(0);
            boolean refresh = false;
            for (int i = 0; i < data.size(); i++) {
                Song song = data.get(i);
                // A track is stale when no library song matches its path, title and artist
                // together; it is deleted by title within this playlist.
                if (!containsSong(song, librarySongs)) {
                    refresh = true;
                    //re-sync playlist data
                    PlaylistManager.getInstance(getActivity())
                            .deleteTrack(song.getTitle(), playlistTitle);
                }
            }
            if (refresh) {
                // Re-read once so the returned list matches the stored playlist after the
                // deletions.
                data = PlaylistManager.getInstance(getActivity())
                        .getTracks(playlistTitle);
            }
        }
        return data;
    }

    /**
     * Linear scan that returns true at the first source song equal in path, title and artist; an
     * empty source gives false. Example: same path and title but another artist is no match.
     */
    private boolean containsSong(Song song, List<Song> source) {
        boolean found = false;
        for (int i = 0; i < source.size(); i++) {
            Song src = source.get(i);
            if (song.getPath().equals(src.getPath())
                    && song.getTitle().equals(src.getTitle())
                    && song.getArtist().equals(src.getArtist())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Picks a random position in songs, ad positions included, and retries until the item is a
     * Song; it then writes 3 under key 1 and plays from this playlist.
     */
    private void playShuffle() {
        if (songs != null && songs.size() > 0) {
            int index;
            NativeExpressAdView adView;
            //pick again while the picked item is an ad
            do {
                index = new Random().nextInt(songs.size());
                adView = null;
                try {
                    // Casting a Song throws ClassCastException, caught below, so adView stays null
                    // and the loop ends; only an ad item keeps it non-null and forces another
                    // pick.
                    adView = (NativeExpressAdView) songs.get(index);
                } catch (Exception e) {
                }
            } while (adView != null);
            //flag
            AppStore.getInstance().put(1, 3);
            //start play
            ((MainActivity) getActivity()).playTrack((Song) songs.get(index), playlistTitle, 3);
        }
    }

    /**
     * Asks for a new name prefilled as "Copy of" plus the title and copies this playlist under it.
     * An empty name, or one already used by a user playlist, only shows a centered toast; no copy
     * is made and the dialog still closes. On success the back stack is popped as the back button
     * does.
     */
    private void showSaveAsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_save_as_playlist);
        final EditText nameInput = new EditText(getActivity());
        nameInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        nameInput.setText("Copy of " + playlistTitle);
        nameInput.setSingleLine();
        nameInput.setPadding(50, 20, 20, 20);
        nameInput.requestFocus();
        //popup keyboard!
        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the soft keyboard at once because the field already has focus; each button path
        // and the dismiss listener hide it again.
        inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
        builder.setView(nameInput);
        builder.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = nameInput.getText().toString();
                if (newName.isEmpty()) {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!playlistNameExists(newName)) {
                    //do copy
                    PlaylistManager.getInstance(getActivity()).copyPlaylist(playlistTitle, newName);
                    Toast.makeText(getActivity(), R.string.msg_playlist_copy_ok, Toast.LENGTH_SHORT).show();
                    //goback
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                //hide keyboard
                inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //hide keyboard
                inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                dialog.cancel();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppUtils.toggleKeyboard(getActivity(), false);
            }
        });
        builder.show();
    }

    /**
     * position must point at a Song, not an ad; the item click listener checks viewTypeAt before
     * calling.
     */
    private void playSongAt(int position) {
        final MainActivity activity = (MainActivity) getActivity();
        Song songSelected = (Song) songs.get(position);
        MediaItemFactory mediaItemFactory = (MediaItemFactory)
                AppStore.getInstance().get(2);
        // Key 1 holds 3 after any play started from this screen, and key 2 is the item now loaded
        // in the player. If the tapped song equals it in path, title and artist, the player screen
        // opens without restarting. Example: tapping the playing song opens PlayerActivity;
        // tapping any other starts it.
        if ((int) AppStore.getInstance().get(1) == 3
                && songSelected.getPath().equals(mediaItemFactory.getPath())
                && songSelected.getTitle().equals(mediaItemFactory.getTitle())
                && songSelected.getArtist().equals(mediaItemFactory.getArtist())) {
            //resume player
            startActivity(new Intent(activity, PlayerActivity.class));
            AppUtils.toggleKeyboard(activity, false);
            resumedFromPlayer = true;
        } else {
            // Written before startPlayback so a later tap on the same song is treated as a resume.
            AppStore.getInstance().put(1, 3);
            activity.startPlayback((Song) songs.get(position), playlistTitle, 3);
        }
    }

    /**
     * Returns false for items other than shuffle and save-as, leaving them to other handlers.
     */
    private void showMoreMenu(View v) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.popupMenuStyle);
        PopupMenu popupMenu = new PopupMenu(wrapper, v);
        popupMenu.getMenuInflater().inflate(
                R.menu.ctm_playlist_more, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handle = true;
                switch (item.getItemId()) {
                    case R.id.menu_shuffle_all:
                        playShuffle();
                        break;
                    case R.id.menu_save_as:
                        showSaveAsDialog();
                        break;
                    default:
                        handle = false;
                        break;
                }
                return handle;
            }
        });
        //show icons
        try {
            // Reads the PopupMenu's private mPopup helper by reflection to force icons; if the
            // field is absent or of another type, the exception is swallowed and the menu shows
            // without icons.
            Field popupField = popupMenu.getClass().getDeclaredField("mPopup");
            popupField.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) popupField.get(popupMenu);
            mPopup.setForceShowIcon(true);
        } catch (Exception e) {
            //do nothing!
        }
        popupMenu.show();
    }

    /**
     * Exact, case-sensitive match against the names of user playlists only; an empty playlist list
     * gives false.
     */
    private boolean playlistNameExists(String title) {
        List<Playlist> playlists = PlaylistManager.getInstance(getActivity()).getUserPlaylists();
        boolean found = false;
        for (int i = 0; i < playlists.size(); i++) {
            if (title.equals(playlists.get(i).getName())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Redraws from the current songs list without reloading from storage.
     */
    public void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Called by the adapter once its last song has been removed: the emptied list is redrawn and
     * the empty views are shown, the icon only while ads are disabled.
     */
    public void onPlaylistEmpty() {
        emptyText.setVisibility(View.VISIBLE);
        if (Animations.isAdEnabled) {
            emptyIcon.setVisibility(View.GONE);
        } else {
            emptyIcon.setVisibility(View.VISIBLE);
        }
        emptyAdsContainer.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads the empty-state ad on every call, whatever the list size, and hands MainActivity
     * callbacks that set the icon from the ad result.
     */
    public void refreshEmptyView() {
        // Checks this playlist's shown list, which is empty only when it has no tracks.
        if (songs != null && songs.size() <= 0) {
            //hide icon if ads are enabled
            if (Animations.isAdEnabled) {
                emptyIcon.setVisibility(View.GONE);
            } else {
                emptyIcon.setVisibility(View.VISIBLE);
            }
        }
        //show native ads!
        AppUtils.showNativeAdAlt(emptyAdsContainer);
        //add listener!
        ((MainActivity) getActivity()).setAdCallback(new MainActivity.AdCallback() {
            @Override
            public void onAdLoaded() {
                // A loaded ad always hides the icon. A failed one shows it only while the playlist
                // is empty.
                emptyIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailed() {
                if (songs != null && songs.size() <= 0) {
                    emptyIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playlist_detail, container, false);
    }

    /**
     * Posts reloadSongs to the main looper, so the swipe callback returns first and the reload
     * runs on a later message.
     */
    public void reloadAsync() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadSongs();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //this is needed to furthur stop backpress event.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Back pops the whole back stack and dismisses any popup stored under AppStore key 4,
        // removing the key so it is not dismissed twice.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    //manual pop to previous frag
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    //dismiss popup
                    if (AppStore.getInstance().get(4) != null) {
                        ((PopupWindow) AppStore.getInstance().get(4)).dismiss();
                        AppStore.getInstance().remove(4);
                    }
                    //consume this!
                    handled = true;
                }
                return handled;
            }
        });

        //get bundle
        Bundle data = getArguments();
        if (data != null) {
            // Without arguments playlistTitle stays null, and the toolbar and every
            // PlaylistManager call use null.
            playlistTitle = data.getString("SELECTED_PLAYLIST_TITLE");
        }
        //toolbar
        setupToolbar();
        //the list view
        songs = new ArrayList<>();
        // The adapter gets this fragment and the same songs list, so reloadSongs changes show once
        // notifyDataSetChanged runs.
        adapter = new PlaylistDetailPopupAdapter(getActivity(), this, songs, playlistTitle);
        // Views are found through the activity, so the fragment's layout must already be attached
        // to it.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_pl_detail);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        //add deco
        RecyclerView.ItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        emptyIcon = (ImageView) getActivity().findViewById(R.id.iv_pl_detail_no_song);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_pl_detail_no_song);
        emptyAdsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_pl_detail);
        //handle item clicks
        RecyclerItemClickHelper.attach(recyclerView)
                .setOnItemClickListener(new RecyclerItemClickHelper.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        //do not allow click on ads!
                        if (AppUtils.viewTypeAt(songs, position) == 0) {
                            //play the selected song!
                            playSongAt(position);
                        }
                    }
                });
        //reload now!
        new Handler().post(new Runnable() {
            // Deferred to a later main-thread message because reloadSongs calls refreshLayout,
            // which is assigned only further down this method.
            @Override
            public void run() {
                reloadSongs();
            }
        });
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_pl_detail);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadAsync();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called directly here because onViewCreated has set every view field by now;
        // refreshEmptyView then fetches the empty-state ad.
        reloadSongs();
        refreshEmptyView();
        //re-push data
        if (PlaylistAddSongActivity.isActive) {
            // Cleared before use so the playlist is re-pushed once per return from the add screen.
            PlaylistAddSongActivity.isActive = false;
            ((MainActivity) getActivity()).refreshPlaylist(playlistTitle);
        }
    }
}
