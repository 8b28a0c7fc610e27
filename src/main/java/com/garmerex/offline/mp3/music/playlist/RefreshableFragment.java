package com.garmerex.offline.mp3.music.playlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.adapter.SongAdapter;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Refresh-able fragment
 */
public class RefreshableFragment extends Fragment {

    private List<Object> songs;
    private SongAdapter adapter;
    private OnSongSelectedListener listener;
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playing_playlist, container, false);
    }

    /**
     * Only valid after onViewCreated has created the adapter.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The host activity must implement OnSongSelectedListener. Otherwise this fails with a
        // ClassCastException carrying its name.
        super.onCreate(bundle);
        try {
            listener = (OnSongSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement PlaylistListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lvPlaylist = (ListView) getActivity().findViewById(R.id.lv_playlist);
        songs = new ArrayList<>();
        // A new view starts with an empty list, so the next setSongs fills it.
        loaded = false;
        adapter = new SongAdapter(getActivity(), songs);
        lvPlaylist.setAdapter(adapter);
        //add listener
        lvPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //ignore ads
                int isAd = AppUtils.viewTypeAt(songs, position);
                if (isAd == 0) {
                    listener.onSongSelected((Song) songs.get(position));
                }
            }
        });
    }

    /**
     * Load items using this method.
     *
     * @param data the list
     */
    public void setSongs(List<Song> data) {
        // Loads only once per view; later calls and null are ignored. Must follow onViewCreated,
        // since songs and the adapter are created there.
        if (!loaded && data != null) {
            songs.clear();
            songs.addAll(data);
            // Ad entries are mixed into the list, which is why it holds Object rather than Song.
            AppUtils.insertPlaylistAds(songs);
            adapter.notifyDataSetChanged();
            loaded = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the view is created, so a call before that skips the refresh.
        if (adapter != null) {
            refresh();
        }
    }

    public interface OnSongSelectedListener {
        void onSongSelected(Song song);
    }
}
