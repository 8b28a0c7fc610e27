/*
 * Shows a three-column grid of the distinct albums found in the shared song list under AppStore
 * key 0, with ad entries mixed in and shown at full width. onViewCreated builds the grid and posts
 * updateAlbumList, which calls loadAlbums, refills the albums field in place and switches between
 * the grid and an empty-state view. Tapping an album replaces this fragment with an
 * AlbumDetailFragment on the back stack.
 */
package com.garmerex.offline.mp3.music.playlist;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.adapter.MixedAlbumAdapter;
import com.garmerex.offline.mp3.music.storage.SongLoader;
import com.garmerex.offline.mp3.music.model.Album;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.garmerex.offline.mp3.music.ui.RecyclerItemClickHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumPreviewFragment extends Fragment {

    private MixedAlbumAdapter   mixedAlbumAdapter;
    private List<Object>        albums;
    private SwipeRefreshLayout  refreshLayout;
    private ImageView           emptyImage;
    private TextView            emptyText;
    private ViewGroup    adsContainer;

    /**
     * Makes one Album per distinct album title, in first-seen order, taking the id from the first
     * song with that title and the artist from the first track SongLoader returns for it. A null
     * or empty song list gives an empty result. Sorting uses case-sensitive String.compareTo, so
     * "Zebra" sorts before "apple".
     */
    private List<Album> loadAlbums(){
        List<Album> result = new ArrayList<>();

        Uri uri = Uri.parse("content://media/external/audio/albumart");
        List<Song> songs = (List<Song>) AppStore.getInstance().get(0);
        if(songs != null && songs.size() > 0){
            for (Song song : songs) {
                // An Album is built for every song, but it is kept only when its title is new.
                // Albums are merged by title, not id, so two albums with the same title but
                // different ids show once, with the first id's artwork.
                Album album = new Album(song.getAlbumId(), song.getAlbum());

                if(!containsAlbum(result, song.getAlbum())){
                    List<Song> tracks = SongLoader.getSongsByAlbum(album.getTitle());
                    if(tracks.size() > 0){
                        album.setArtist(tracks.get(0).getArtist());
                    }

                    Uri artworkUri = ContentUris.withAppendedId(uri, album.getId());
                    album.setArtworkUri(artworkUri);
                    result.add(album);
                }
            }

            Collections.sort(result, new Comparator<Album>() {
                @Override
                public int compare(Album o1, Album o2) {
                    return o1.getTitle().compareTo(o2.getTitle());
                }
            });
        }

        return result;
    }

    /**
     * With albums, ads are inserted and the empty image, text and empty-state ad container are
     * hidden; with none, the list is cleared and those three are shown. Either way the adapter is
     * notified and the swipe spinner stops.
     */
    private void updateAlbumList(){
        List<Album> result = loadAlbums();

        if(result.size() > 0) {
            albums.clear();
            albums.addAll(result);
            AppUtils.insertGridAds(albums);
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        }else{
            albums.clear();
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
        }
        mixedAlbumAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    /**
     * replace plus addToBackStack lets the back stack pop bring this preview back; the detail
     * screen's pop-all does the same.
     */
    private void openAlbum(int position){
        String selectedAlbumTitle = ((Album) albums.get(position)).getTitle();
        AlbumDetailFragment detailFragment = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putString("SELECTED_ALBUM_TITLE", selectedAlbumTitle);
        detailFragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.fragment_album_container,
                detailFragment,
                "FRAG_ALBUM_DETAIL");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Exact, case-sensitive title match, scanning the whole list each call.
     */
    private boolean containsAlbum(List<Album> albums, String albumTitle){
        for(Album album : albums){
            if(albumTitle.equals(album.getTitle())){
                return true;
            }
        }
        return false;
    }

    /**
     * Also asks AppUtils to show a native ad in the empty-state container before redrawing the
     * grid.
     */
    public void refreshAdapter(){
        AppUtils.showNativeAd(adsContainer);
        mixedAlbumAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_album_preview, container, false);
    }

    public void reload(){
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateAlbumList();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        albums = new ArrayList<>();
        mixedAlbumAdapter = new MixedAlbumAdapter(getActivity(), albums);
        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_album);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 1 take all three spans, so they fill a full row; every other
                // item takes one cell.
                return mixedAlbumAdapter.getItemViewType(position) == 1 ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mixedAlbumAdapter);
        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_album_no_album);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_album_no_album);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_album);


        RecyclerItemClickHelper.attach(recyclerView).setOnItemClickListener(new RecyclerItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View itemView) {
                // Ad cells are ignored, so openAlbum never casts an ad to Album.
                if(AppUtils.viewTypeAt(albums, position) != 0){
                    return;
                }
                openAlbum(position);
            }
        });

        // Posted so updateAlbumList runs after refreshLayout, assigned below, is set, since it
        // calls setRefreshing on it.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateAlbumList();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_album);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }
}
