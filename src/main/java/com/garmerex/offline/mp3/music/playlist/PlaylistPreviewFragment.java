/*
 * Shows the stored playlists in a swipe-to-refresh list and shows an empty view when none are
 * stored. onViewCreated builds the list and the adapter that share it, then reload posts
 * updateList to run after the current main-thread work. updateList refills that same list object,
 * so notifyDataSetChanged is all the adapter needs. Taps on rows of view type 0 open the detail,
 * and other rows are ignored.
 */
package com.garmerex.offline.mp3.music.playlist;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.adapter.PlaylistAdapter;
import com.garmerex.offline.mp3.music.model.Playlist;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.garmerex.offline.mp3.music.ui.RecyclerItemClickHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every stored playlist, "Favorites" included, in database order, with ad entries between
 * rows. A tap opens the playlist's detail (AppSettings) in the same container.
 */
public class PlaylistPreviewFragment extends Fragment {
    /**
     * Holds Object because ad entries sit between the Playlist entries. The adapter holds this
     * same list, so it is refilled in place and never replaced.
     */
    private List<Object> playlists;
    private SwipeRefreshLayout refreshLayout;
    private PlaylistAdapter adapter;

    private ImageView emptyImage;
    private TextView emptyText;
    private ViewGroup emptyContainer;

    /**
     * Reads all playlists synchronously on the calling thread. A non-empty result replaces the
     * list's contents and then inserts the ads. An empty result only clears the list, so no ads
     * are shown. In both cases the swipe spinner is stopped.
     */
    private void updateList() {
        List<Playlist> result = PlaylistManager.getInstance(getActivity()).getAllPlaylists();
        if (result.size() > 0) {
            playlists.clear();
            playlists.addAll(result);
            AppUtils.insertListAds(playlists);

            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            playlists.clear();

            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private void openPlaylist(int position) {
        AppSettings detailFragment = new AppSettings();
        Bundle args = new Bundle();
        // The position indexes the same mixed list the adapter shows, ad entries included. The
        // cast relies on the click handler passing only view-type-0 positions.
        args.putString("SELECTED_PLAYLIST_TITLE", ((Playlist) playlists.get(position)).getName());
        detailFragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The detail replaces this list in the same container under "FRAG_PLAYLIST_DETAIL", the
        // tag PlaylistHostFragment looks up; its back button pops the back stack.
        transaction.replace(R.id.fragment_playlist_container, detailFragment, "FRAG_PLAYLIST_DETAIL");
        // With the back stack entry, going back brings this preview list back into the container.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Called by the adapter once its last playlist was deleted; the list it holds is already
     * empty.
     */
    public void showEmptyView() {
        // The adapter has already notified its own removal. This call redraws the list under the
        // empty view.
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playlist_preview, container, false);
    }

    /**
     * The Handler is bound to the calling thread's looper. Called from the main thread, updateList
     * therefore runs after the caller returns, not inside it.
     */
    public void reload() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateList();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new list and adapter are built each time the view is created, so the list starts empty
        // until the posted update runs.
        playlists = new ArrayList<>();
        adapter = new PlaylistAdapter(getActivity(), this, playlists);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_playlist);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        // Empty list container
        emptyImage = (ImageView) view.findViewById(R.id.iv_playlist_no_playlist);
        emptyText = (TextView) view.findViewById(R.id.tv_playlist_no_playlist);
        emptyContainer = (ViewGroup) view.findViewById(R.id.ll_ads_container_empty_playlist);

        RecyclerItemClickHelper.attach(recyclerView).setOnItemClickListener(new RecyclerItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                if (AppUtils.viewTypeAt(playlists, position) == 0) {
                    openPlaylist(position);
                }
            }
        });

        // This runs before refreshLayout is assigned below. It is still safe because updateList,
        // which uses refreshLayout, only runs once the post is handled.
        reload();

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_playlist);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }
}
