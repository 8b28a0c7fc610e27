/*
 * Shows the songs of one artist, whose name comes from "SELECTED_ARTIST_TITLE" in the fragment
 * arguments, in a list that also holds the extra rows added by AppUtils.insertListAds.
 * onViewCreated wires the toolbar, adapter, click helper and swipe refresh, then posts loadSongs
 * to the main thread so the first load runs only after every view field is assigned. A tap on a
 * song row goes to playSongAt, which either starts playback through MainActivity or opens
 * PlayerActivity, judged by keys 1 and 2 of the shared AppStore. The back key, the toolbar's back
 * icon and an empty result all pop the whole back stack.
 */
package com.garmerex.offline.mp3.music.playlist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.MainActivity;
import com.garmerex.offline.mp3.music.activities.PlayerActivity;
import com.garmerex.offline.mp3.music.adapter.SongAdapter2;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.storage.SongLoader;
import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import android.support.v7.widget.DividerItemDecoration;
import com.garmerex.offline.mp3.music.ui.RecyclerItemClickHelper;

import java.util.ArrayList;
import java.util.List;

public class ArtistDetailFragment extends Fragment {
    private String artistName;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private SongAdapter2 adapter;
    private List<Object> songs;

    /**
     * Views are found through the activity rather than this fragment's own view, so the toolbar
     * must already be in the activity's hierarchy when onViewCreated calls this; artistName is
     * read from the arguments before this call, so the title shows it.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_artist_detail);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        appCompatActivity.setSupportActionBar(toolbar);
        appCompatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = (TextView) toolbar.findViewById(R.id.tv_artist_detail_title);
        title.setText(artistName);

        ImageView backButton = (ImageView) toolbar.findViewById(R.id.ib_artist_detail_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                // With a null name and POP_BACK_STACK_INCLUSIVE, every entry on the back stack is
                // popped, not just the transaction that added this fragment.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    /**
     * Keeps the same list object that was handed to the adapter, clearing and refilling it and
     * then notifying the adapter, so the adapter never needs a new list.
     */
    private void loadSongs() {
        List<Song> result = SongLoader.getSongsByArtist(artistName);
        // An empty result closes the screen instead of showing an empty list; when the fragment
        // has no FragmentManager, the else branch runs with the empty result and the list is
        // simply cleared.
        if (result.size() == 0 && getFragmentManager() != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            songs.clear();
            songs.addAll(result);
            // Ads go in after addAll, which shifts song positions; this is why click handling
            // checks viewTypeAt before casting a row to Song.
            AppUtils.insertListAds(songs);
            adapter.notifyDataSetChanged();
            // Stops the spinner that a swipe started; on the first load it is already off, so the
            // call changes nothing.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * position indexes the list with the extra rows mixed in, so callers must pass only rows where
     * viewTypeAt returns 0, or the cast to Song throws.
     */
    private void playSongAt(int position) {
        // Starts playback if and only if the selected song is not currently playing.
        MainActivity activity = (MainActivity) getActivity();
        Song selectedSong = (Song) songs.get(position);
        MediaItemFactory currentMedia = (MediaItemFactory) AppStore.getInstance().get(2);

        // A row matches only when key 1 holds 2 and title, artist and path all equal the current
        // media. Key 1 is set to 2 before startPlayback, so a second tap on the same song opens
        // the player instead of restarting it.
        if ((int) AppStore.getInstance().get(1) == 2 && selectedSong.getTitle()
                .equals(currentMedia.getTitle())
                && selectedSong.getArtist().equals(currentMedia.getArtist())
                && selectedSong.getPath().equals(currentMedia.getPath())) {
            // Navigates to Playing screen.
            startActivity(new Intent(activity, PlayerActivity.class));
            AppUtils.toggleKeyboard(activity, false);
        } else {
            // Starts playback.
            AppStore.getInstance().put(1, 2);
            activity.startPlayback((Song) songs.get(position), artistName, 2);
        }
    }

    /**
     * Redraws the current rows without reading songs again; reload does the full reread.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    //===========================================
    // Overrides/Implements
    //===========================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist_detail, container, false);
    }

    /**
     * Posts loadSongs to a Handler on the calling thread's looper, so it runs after the current
     * callback returns; the swipe listener and PlaylistFragment.refresh both come here.
     */
    public void reload() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Forces focus so that key events are properly dispatched.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Handles back button.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // Key 4 may hold an open PopupWindow; it is dismissed and the key removed, so
                    // a later back press finds nothing to close.
                    if (AppStore.getInstance().get(4) != null) {
                        PopupWindow popup = (PopupWindow) AppStore.getInstance().get(4);
                        popup.dismiss();
                        AppStore.getInstance().remove(4);
                    }

                    // Consuming the back key keeps the activity from handling it a second time.
                    return true;
                } else {
                    return false;
                }
            }
        });

        Bundle bundle = getArguments();
        // Without arguments, artistName stays null and both the toolbar title and the song query
        // receive null.
        if (bundle != null) {
            artistName = bundle.getString("SELECTED_ARTIST_TITLE");
        }

        // Sets up toolbar.
        setupToolbar();

        // The list starts empty and is filled only by the posted loadSongs below.
        songs = new ArrayList<>();
        adapter = new SongAdapter2(getActivity(), songs, 2);

        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_artist_detail);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        // Only rows whose viewTypeAt is 0 reach playSongAt, so the extra rows never reach the cast
        // to Song.
        RecyclerItemClickHelper.attach(recyclerView).setOnItemClickListener(new RecyclerItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                if (AppUtils.viewTypeAt(songs, position) == 0) {
                    playSongAt(position);
                }
            }
        });

        Handler handler = new Handler();
        // refreshLayout is assigned below this post; because loadSongs runs only after
        // onViewCreated returns, its setRefreshing(false) call finds the field set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_artist_detail);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }


}
