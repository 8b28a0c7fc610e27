/*
 * Builds the artist list from the library songs held under AppStore key 0: one entry for each
 * distinct artist name, carrying an album-art URI from the first song seen for that name, sorted
 * by name and then mixed with extra rows by AppUtils.insertListAds. updateList swaps that result
 * into the list the adapter was given and switches the empty-state views. onViewCreated and reload
 * both post it to the main thread, so it runs after every field is set. Tapping an artist row puts
 * an ArtistDetailFragment tagged "FRAG_ARTIST_DETAIL" in place of this fragment and records the
 * change on the back stack.
 */
package com.garmerex.offline.mp3.music.playlist;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.adapter.ArtistAdapter;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.model.Artist;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import android.support.v7.widget.DividerItemDecoration;
import com.garmerex.offline.mp3.music.ui.RecyclerItemClickHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArtistPreviewFragment extends Fragment {
    private List<Object> artists;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ArtistAdapter adapter;

    private ImageView emptyImage;
    private TextView emptyText;
    private ViewGroup emptyContainer;

    //==========================================
    // Methods
    //==========================================
    private void updateList() {
        List<Artist> result = buildArtists();
        // Extra rows are inserted only when at least one artist exists; an empty result leaves the
        // list with no rows while the empty-state views show.
        if (result.size() > 0) {
            artists.clear();
            artists.addAll(result);
            AppUtils.insertListAds(artists);

            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            artists.clear();

            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        // Stops the swipe spinner in both branches.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Example: songs by "b" (album 7), "A" (album 3), "A" (album 9) and "a" (album 5) give A with
     * art URI .../albumart/3, then a with .../albumart/5, then b with .../albumart/7. The second
     * "A" is dropped because containsArtist already finds that name, and String.compareTo is
     * case-sensitive, so "A" sorts before "a". A null or empty key 0 returns an empty list.
     */
    private List<Artist> buildArtists() {
        List<Artist> artists = new ArrayList<>();
        Uri uri = Uri.parse("content://media/external/audio/albumart");
        List<Song> songs = (List<Song>) AppStore.getInstance().get(0);

        if (songs != null && songs.size() > 0) {
            for (Song song : songs) {
                Artist artist = new Artist(song.getAlbumId(), song.getArtist());
                if (containsArtist(artists, song.getArtist()) == false) {
                    // The album id is appended to the albumart content URI only for artists that
                    // are kept.
                    artist.setAlbumArtUri(ContentUris.withAppendedId(uri, artist.getAlbumId()));
                    artists.add(artist);
                }
            }
            Collections.sort(artists, new Comparator<Artist>() {
                @Override
                public int compare(Artist a1, Artist a2) {
                    return a1.getName().compareTo(a2.getName());
                }
            });
        }
        return artists;
    }

    private void openArtist(int position) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle bundle = new Bundle();
        // Position indexes the list with ads mixed in; the click handler passes only positions
        // where viewTypeAt returns 0.
        bundle.putString("SELECTED_ARTIST_TITLE", ((Artist) artists.get(position)).getName());
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The tag lets PlaylistFragment find this screen; the back stack entry means popping the
        // detail screen brings this list back.
        transaction.replace(R.id.fragment_artist_container, fragment, "FRAG_ARTIST_DETAIL");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * A linear scan by exact, case-sensitive name, so buildArtists does work that grows with the
     * number of songs times the number of distinct artists.
     */
    private boolean containsArtist(List<Artist> artists, String name) {
        boolean result = false;
        for (Artist artist : artists) {
            if (name.equals(artist.getName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Shows a native ad in the empty-state container and redraws the rows; the artists are not
     * read again.
     */
    public void refreshAdapter() {
        AppUtils.showNativeAd(emptyContainer);
        adapter.notifyDataSetChanged();
    }

    //================================================
    // Overrides/Implements
    //================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist_preview, container, false);
    }

    /**
     * Posts updateList so it runs after the current callback; the swipe listener and
     * PlaylistFragment.refresh both come here.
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

        artists = new ArrayList<>();
        // The adapter gets the same list object that updateList later clears and refills.
        adapter = new ArtistAdapter(getActivity(), artists);

        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_artist);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        // Empty list container
        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_artist_no_artist);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_artist_no_artist);
        emptyContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_artist);

        RecyclerItemClickHelper.attach(recyclerView).setOnItemClickListener(new RecyclerItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Only rows whose viewTypeAt is 0 go to openArtist, which casts the row to Artist.
                if (AppUtils.viewTypeAt(artists, position) == 0) {
                    openArtist(position);
                }
            }
        });

        Handler handler = new Handler();
        // Posted so that refreshLayout, assigned below, is set before updateList calls
        // setRefreshing on it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateList();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_artist);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

}
