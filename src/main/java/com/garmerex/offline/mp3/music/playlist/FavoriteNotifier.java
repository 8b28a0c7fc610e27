/*
 * Shows the "Favorites" playlist read through PlaylistManager, with extra rows mixed in, and a tap
 * either plays a song or opens the player. Before showing, loadFavorites checks each favorite
 * against the library list under AppStore key 0 and deletes any favorite missing from it. A static
 * resumeRefresh flag lets other code ask for a reload: requestRefresh sets it, and the next
 * onResume of this fragment posts a reload and clears it. The adapter receives the backing list,
 * the playlist name and this fragment itself.
 */
package com.garmerex.offline.mp3.music.playlist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.MainActivity;
import com.garmerex.offline.mp3.music.activities.PlayerActivity;
import com.garmerex.offline.mp3.music.activities.PlaylistAddSongActivity;
import com.garmerex.offline.mp3.music.activities.SettingsActivity;
import com.garmerex.offline.mp3.music.adapter.PlaylistDetailAdapter;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import android.support.v7.widget.DividerItemDecoration;
import com.garmerex.offline.mp3.music.ui.RecyclerItemClickHelper;

import java.util.ArrayList;
import java.util.List;

public class FavoriteNotifier extends Fragment {
    //===================================
    // Variables
    //===================================
    private static boolean resumeRefresh = false;

    private List<Object> favorites;
    private int pageNo;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private PlaylistDetailAdapter adapter;

    private ImageView emptyImage;
    private TextView emptyText;
    private ViewGroup emptyContainer;


    //==============================
    // Methods
    //==============================
    public static void requestRefresh() {
        // Does not reload at once; the flag takes effect at the next onResume, and several calls
        // before that cause a single reload.
        resumeRefresh = true;
    }

    private void setupToolbar() {
        // Views are found through the activity, so the toolbar must already be in the activity's
        // hierarchy when onViewCreated calls this.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_favorite);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        appCompatActivity.setSupportActionBar(toolbar);
        appCompatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton addButton = (ImageButton) toolbar.findViewById(R.id.ib_favorite_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);

                Intent playlistAddIntent = new Intent(getActivity(), PlaylistAddSongActivity.class);
                // The extras name the "Favorites" playlist and set IS_ADDING_TO_FAVORITE; nothing
                // here reloads the list on return, and onResume reloads only if requestRefresh was
                // called meanwhile.
                playlistAddIntent.putExtra("SELECTED_PLAYLIST_TITLE", "Favorites");
                playlistAddIntent.putExtra("IS_ADDING_TO_FAVORITE", true);

                startActivity(playlistAddIntent);
            }
        });

        ImageButton settingsButton = (ImageButton) toolbar.findViewById(R.id.ib_favorite_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to settings screen.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        });
    }

    private void updateList() {
        List<Song> result = loadFavorites();
        // Extra rows are inserted only for a non-empty playlist; an empty one leaves no rows while
        // the empty-state views show.
        if (result.size() > 0) {
            favorites.clear();
            favorites.addAll(result);
            AppUtils.insertListAds(favorites);

            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            favorites.clear();

            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.VISIBLE);

        }

        adapter.notifyDataSetChanged();
        // Stops the swipe spinner in both branches.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Example: Favorites hold X, Y and Z, and the library no longer has Y. Y is deleted by its
     * title and the playlist is read again, giving X and Z. The second read happens only if
     * something was deleted.
     * Nothing is dropped until the library list under key 0 has been loaded.
     */
    private List<Song> loadFavorites() {
        /* Detects whether some of the favorites get deleted from the library,
        and removes them from the playlist. */
        List<Song> result = PlaylistManager.getInstance(getActivity()).getTracks("Favorites");
        if (result.size() > 0 && AppStore.getInstance().get(0) != null) {
            boolean isBroken = false;
            List<Song> songs = (List<Song>) AppStore.getInstance().get(0);
            // Each favorite costs one full scan of the library, so this check grows with the
            // number of favorites times the library size.
            for (int i = 0; i < result.size(); i++) {
                Song favorite = result.get(i);
                if (!containsSong(favorite, songs)) {
                    isBroken = true;
                    // Deletion is by title alone, while the presence check compared title, artist
                    // and path.
                    PlaylistManager.getInstance(getActivity()).deleteTrack(favorite.getTitle(), "Favorites");
                }
            }
            if (isBroken) {
                // Reading the playlist again, rather than removing items from result, makes the
                // returned list match what the store holds after the deletions.
                result = PlaylistManager.getInstance(getActivity()).getTracks("Favorites");
            }
        }
        return result;
    }

    private void playSongAt(int position) {
        // Starts playback if and only if the selected song is not currently playing.
        MainActivity activity = (MainActivity) getActivity();
        // position must be a row where viewTypeAt returns 0; any other row makes this cast throw.
        Song selectedSong = (Song) favorites.get(position);
        MediaItemFactory currentMedia = (MediaItemFactory) AppStore.getInstance().get(2);

        // A row matches only when key 1 holds 3 and title, artist and path all equal the current
        // media. Otherwise key 1 is set to 3 and playback starts under the name "Favorites", so a
        // second tap on the same song opens the player.
        if ((int) AppStore.getInstance().get(1) == 3 && selectedSong.getTitle()
                .equals(currentMedia.getTitle())
                && selectedSong.getArtist().equals(currentMedia.getArtist())
                && selectedSong.getPath().equals(currentMedia.getPath())) {

            // Goes to playing screen.
            startActivity(new Intent(activity, PlayerActivity.class));
            AppUtils.toggleKeyboard(activity, false);
        } else {
            AppStore.getInstance().put(1, 3);
            activity.startPlayback((Song) favorites.get(position), "Favorites", 3);
        }
    }

    /**
     * A song counts as present only when title, artist and path all match one library entry. An
     * empty library list returns false, so every favorite then counts as missing.
     */
    private boolean containsSong(Song target, List<Song> songs) {
        boolean result = false;
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (target.getTitle().equals(song.getTitle())
                    && target.getArtist().equals(song.getArtist())
                    && target.getPath().equals(song.getPath())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Shows a native ad in the empty-state container and redraws the rows without reading the
     * playlist again.
     */
    public void refreshAdapter() {
        AppUtils.showNativeAd(emptyContainer);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called by the adapter once its last song has been removed: the emptied list is redrawn and
     * the empty-state views are shown.
     */
    public void onPlaylistEmpty() {
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    //===========================================
    // Overrides/Implements
    //===========================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_favorite, container, false);
    }

    /**
     * Posts updateList so it runs after the current callback; it is used by the swipe listener and
     * by onResume.
     */
    public void reload() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateList();
            }
        });
    }

    //==============================
    // Overrides/implements
    //===============================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments; if "PAGE_NO" is absent, Bundle.getInt
        // returns 0.
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar();

        favorites = new ArrayList<>();
        // The adapter gets the same list that updateList clears and refills, together with this
        // fragment and the name "Favorites".
        adapter = new PlaylistDetailAdapter(getActivity(), this, favorites, "Favorites");

        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_favorite);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_favorite_no_song);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_favorite_no_song);
        emptyContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_favorite);

        RecyclerItemClickHelper.attach(recyclerView).setOnItemClickListener(new RecyclerItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Only rows whose viewTypeAt is 0 reach playSongAt and its cast to Song.
                if (AppUtils.viewTypeAt(favorites, position) == 0) {
                    playSongAt(position);
                }
            }
        });

        // Posted so that refreshLayout, assigned below, is set before updateList uses it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateList();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_favorite);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeRefresh) {
            reload();
            // The flag is cleared at once; the reload itself is posted and runs after onResume
            // returns, so a second resume before then does not queue another reload.
            resumeRefresh = false;
        }
    }

}
