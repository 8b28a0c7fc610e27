/*
 * Shows the tracks of one album, named by the "SELECTED_ALBUM_TITLE" argument, in a list that
 * mixes ad entries with songs, and lets the user play a track or delete the whole album.
 * onViewCreated builds the toolbar, adapter and click handling, then posts loadTracks to a
 * Handler. loadTracks fills the trackList field, which the adapter, playTrack, the delete check
 * and confirmDeleteAlbum all read. Deleting runs showMoreMenu, then a check that no track is
 * playing, then confirmDeleteAlbum, which deletes files, updates the shared song list in AppStore,
 * removes media store rows and leaves the screen. Every exit from this screen pops the whole back
 * stack.
 */
package com.garmerex.offline.mp3.music.playlist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.MainActivity;
import com.garmerex.offline.mp3.music.activities.PlayerActivity;
import com.garmerex.offline.mp3.music.adapter.SongAdapter2;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.storage.FileDeleter;
import com.garmerex.offline.mp3.music.storage.SongLoader;
import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import android.support.v7.widget.DividerItemDecoration;
import com.garmerex.offline.mp3.music.ui.RecyclerItemClickHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AlbumDetailFragment extends Fragment {

    private RecyclerView        recyclerView;
    private SongAdapter2 adapter;
    private SwipeRefreshLayout  refreshLayout;

    /**
     * Holds Song objects plus the ad entries that AppUtils.insertListAds adds, so a position may
     * not be a Song. The click handler filters by view type, and the delete loops let a failed
     * cast fall into their catch.
     */
    private List<Object> trackList;
    /**
     * Stays null when the fragment has no arguments; it is both the toolbar text and the key
     * passed to SongLoader.getSongsByAlbum.
     */
    private String albumTitle;

    /**
     * Looks the toolbar up in the activity's views and installs it as the support action bar with
     * its own title hidden, so the custom TextView shows the album title instead.
     */
    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_album_detail);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView          tvTitle              = (TextView)toolbar.findViewById(R.id.tv_album_detail_title);

        tvTitle.setText(albumTitle);

        ImageView         ibBack               = (ImageView)toolbar.findViewById(R.id.ib_album_detail_back);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                // Passing null with POP_BACK_STACK_INCLUSIVE pops every back stack entry, not just
                // this fragment's, which brings back whatever the container held before the first
                // entry.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        ImageView         ibMore               = (ImageView)toolbar.findViewById(R.id.ib_album_detail_more);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                showMoreMenu(v);
            }
        });
    }

    /**
     * An album that now has no songs closes the screen rather than showing an empty list. When
     * getFragmentManager returns null (fragment no longer attached), the method falls through and
     * shows the empty list instead.
     */
    private void loadTracks(){
        List<Song> tracks = SongLoader.getSongsByAlbum(albumTitle);
        if(tracks.size() == 0 && getFragmentManager() != null){
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        // The list is refilled in place because the adapter holds this same instance; assigning a
        // new list would leave the adapter showing the old rows. Ads go in after the songs, then
        // the adapter is told, then the swipe spinner stops.
        trackList.clear();
        trackList.addAll(tracks);
        AppUtils.insertListAds(trackList);
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private void confirmDeleteAlbum(){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_delete_album)
                .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This stays true only while every deletion attempt works, and picks the
                        // toast.
                        boolean allDeleted = true;
                        // The shared song list under AppStore key 0 is passed to
                        // SongLoader.removeSong for each track and then stored back under the same
                        // key.
                        List<Song> songs = (List<Song>) AppStore.getInstance().get(0);

                        for(int i=0;i<trackList.size();i++){
                            try {
                                Song song = (Song) trackList.get(i);
                                // The &= keeps the flag false once any deletion returns false. For
                                // example, with three songs where only the second fails, the other
                                // two files are still deleted but the failure toast is shown.
                                allDeleted &= FileDeleter.deleteSong(getActivity(), song);
                                SongLoader.removeSong(song, songs);
                            } catch (Exception e) {
                            }
                        }
                        AppStore.getInstance().put(0, songs);
                        ((MainActivity)getActivity()).markOtherTabsDirty(1);

                        // A second pass, made after the shared list has been stored again, removes
                        // each track's media store row by its file.
                        for(int i=0;i<trackList.size();i++){
                            try {
                                Song song = (Song) trackList.get(i);
                                SongLoader.removeFromMediaStore(getActivity(), song.getPath());
                            } catch (Exception e) {
                            }
                        }

                        if(allDeleted){
                            Toast.makeText(getActivity(), R.string.msg_delete_album_ok, Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getActivity(), R.string.msg_delete_album_failed, Toast.LENGTH_SHORT).show();
                        }
                        // Runs after both passes and the toast, so the detail screen closes
                        // whether or not every file was deleted.
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                })
                .setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create().show();
    }

    /**
     * The position must index a Song; the click handler passes only view type 0 positions. The
     * track counts as already loaded only when AppStore key 1 holds 1 and title, artist and path
     * all equal those of the MediaItemFactory under key 2; then the player screen opens instead of
     * restarting playback.
     */
    private void playTrack(int position){
        MainActivity activity = (MainActivity) getActivity();

        Song song = (Song) trackList.get(position);
        MediaItemFactory item = (MediaItemFactory) AppStore.getInstance().get(2);

        boolean alreadyHaveCurrentSong = false;
        // Unboxing assumes key 1 holds an Integer; a missing entry would throw here.
        int playbackSource = (Integer) AppStore.getInstance().get(1);
        if(playbackSource == 1){
            if(song.getTitle().equals(item.getTitle()) &&
                    song.getArtist().equals(item.getArtist()) &&
                    song.getPath().equals(item.getPath())){
                alreadyHaveCurrentSong = true;
            }
        }

        if(alreadyHaveCurrentSong){
            startActivity(new Intent(activity, PlayerActivity.class));
            AppUtils.toggleKeyboard(activity, false);
        }else{
            // Key 1 is set to 1 before playback starts, so the next tap on the same track takes
            // the match branch above.
            AppStore.getInstance().put(1, 1);
            activity.startPlayback((Song) trackList.get(position), albumTitle, 1);
        }
    }

    /**
     * Builds a popup menu themed through a ContextThemeWrapper. Only the delete item is handled:
     * it returns true, and any other item returns false so the click is not consumed.
     */
    private void showMoreMenu(View v){
        android.support.v7.view.ContextThemeWrapper contextThemeWrapper = new android.support.v7.view.ContextThemeWrapper(getActivity(), R.style.popupMenuStyle);

        PopupMenu popup = new PopupMenu(contextThemeWrapper, v);
        popup.getMenuInflater().inflate(R.menu.ctm_item_album_more, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mi_album_delete:
                        boolean isPlaying = false;

                        // Stops at the first track SongLoader.isPlaying reports as playing; a
                        // single playing track blocks deleting the whole album with a centred
                        // toast.
                        for(int i=0;i<trackList.size();i++){
                            try {
                                Song song = (Song) trackList.get(i);
                                isPlaying = SongLoader.isPlaying(song.getTitle(),
                                        song.getArtist(),
                                        song.getPath(), "", 1);
                                if(isPlaying){
                                    break;
                                }
                            } catch (Exception e) {
                            }
                        }

                        if(isPlaying){
                            Toast toast = Toast.makeText(getActivity(), R.string.msg_song_playing_song_delete_album, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }else{
                            confirmDeleteAlbum();
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        // Force the popup menu to show item icons
        try {
            // Reads the support PopupMenu's private "mPopup" field by reflection. If the field
            // cannot be read, the catch leaves the menu to show without forced icons.
            Field mPopup = popup.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            MenuPopupHelper helper = (MenuPopupHelper) mPopup.get(popup);
            helper.setForceShowIcon(true);
        } catch (Exception e) {
        }

        popup.show();
    }

    /**
     * Redraws the current rows without reloading them; reload is the method that re-reads the
     * album.
     */
    public void refreshAdapter(){
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_album_detail, container, false);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so loadTracks runs on that thread after
     * the current message. It is called by the swipe refresh and by AlbumHostFragment.refreshAll.
     */
    public void reload(){
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadTracks();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // The root view has to be focusable in touch mode and hold focus, or the key listener
        // below never receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // A PopupWindow stored under AppStore key 4 is dismissed and its entry
                    // removed, so a later back press does not dismiss it again. Returning true
                    // consumes the key so the activity's own back handling does not also run.
                    if(AppStore.getInstance().get(4) != null){
                        PopupWindow popup = (PopupWindow) AppStore.getInstance().get(4);
                        popup.dismiss();
                        AppStore.getInstance().remove(4);
                    }
                    return true;
                }
                return false;
            }
        });


        Bundle args = getArguments();
        if(args != null) {
            albumTitle = args.getString("SELECTED_ALBUM_TITLE");
        }
        setupToolbar();

        // The list and adapter must exist before loadTracks runs, because it fills this list and
        // notifies this adapter.
        trackList = new ArrayList();
        adapter = new SongAdapter2(getActivity(), trackList, 1);
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_album_detail);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        RecyclerItemClickHelper.attach(recyclerView).setOnItemClickListener(new RecyclerItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View itemView) {
                // Taps on ad rows (view type other than 0) are ignored, so playTrack never casts
                // an ad to Song.
                if(AppUtils.viewTypeAt(trackList, position) != 0){
                    return;
                }
                playTrack(position);
            }
        });

        // Posting defers loadTracks until after onViewCreated returns, by which time
        // refreshLayout, assigned below, is set; loadTracks calls setRefreshing on it.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadTracks();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_album_detail);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }
}
