/*
 * Lists the music tracks found in the device's media store in a searchable list, and starts
 * playback when a track is tapped. Startup happens in timed steps: onViewCreated binds the views
 * and the adapter, posts the search bar setup, and a second later checks the storage permission
 * and loads songs on an AsyncTask. The full sorted list is kept in AppStore under key 0. Search
 * filters that list by title into displayedSongs, which is the list object the adapter also holds,
 * and a tap copies the displayed songs into the queue stored under key 3. Album art is filled in
 * after the list is shown, by a thumbnail preloader and an album art loader.
 */
package com.garmerex.offline.mp3.music.playlist;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.MainActivity;
import com.garmerex.offline.mp3.music.activities.PlayerActivity;
import com.garmerex.offline.mp3.music.adapter.SongAdapter2;
import com.garmerex.offline.mp3.music.artwork.AlbumArtLoader;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.artwork.ThumbnailPreloader;
import com.garmerex.offline.mp3.music.listener.HidingScrollListener;
import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.garmerex.offline.mp3.music.ui.RecyclerItemClickHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TrackFragment extends Fragment {
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout refreshLayout;
    private SongAdapter2 songAdapter;
    private ImageView emptyImage;
    private TextView emptyText;
    private ViewGroup adsContainer;
    /**
     * Bar holding the search views. It is looked up in the fragment's own view, not the
     * activity's. It is hidden while songs load and slides out of sight on scroll.
     */
    View searchBox;
    public TextView searchTitle;
    public RelativeLayout searchLayout;
    public ImageButton clearSearchButton;
    public AutoCompleteTextView searchInput;
    public ImageView searchIcon;
    /**
     * True once the songs now in displayedSongs have been pushed as the queue. Every rebuild of
     * displayedSongs with songs in it sets this back to false, so the next tap pushes the queue
     * again.
     */
    private boolean queueLoaded = false;
    /**
     * Set from the PAGE_NO argument in onCreate.
     */
    private int pageNo;



    /**
     * Must run after searchBox is assigned in onViewCreated, because every lookup here goes
     * through it. onViewCreated posts this call, so searchInput and the other search fields stay
     * null until then.
     */
    private void setupSearchViews() {
        AppUtils.toggleKeyboard(getActivity(), false);

        searchTitle = (TextView) searchBox.findViewById(R.id.txt_search_title);
        searchInput = (AutoCompleteTextView) searchBox.findViewById(R.id.actv_song_search_track);
        searchIcon = (ImageView) searchBox.findViewById(R.id.ib_song_search);
        clearSearchButton = (ImageButton) searchBox.findViewById(R.id.ib_song_clear_search_text);
        searchLayout = (RelativeLayout) searchBox.findViewById(R.id.rl_song_search);



        // Tints the input's background white using SRC_IN, which keeps the drawable's shape and
        // replaces its colour.
        searchInput.getBackground().setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these IME actions filters with the current text. Returning false lets the
                // keyboard's default handling still run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEND) {


                    String searchText = searchInput.getText().toString();
                    filterSongs(searchText);
                    // Focus is asked for again 200 ms later, so the field is still focused after
                    // the filtering and the IME action have been handled.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchInput.requestFocus();
                        }
                    }, 200);

                }
                return false;
            }
        });


        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke, so the editor action above only repeats the same
                // filter.
                filterSongs(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                // Opening shows the input field, focuses it, raises the keyboard and disables the
                // icon until the clear button closes the search again.
                if (searchLayout.getVisibility() == View.GONE) {
                    searchLayout.setVisibility(View.VISIBLE);
                    searchInput.requestFocus();
                    AppUtils.toggleKeyboard(getActivity(), true);
                    searchTitle.setVisibility(View.GONE);
                    searchIcon.setClickable(false);
                } else {

                    searchLayout.setVisibility(View.GONE);
                    searchTitle.setVisibility(View.VISIBLE);
                    AppUtils.toggleKeyboard(getActivity(), false);

                }
            }
        });
        // The title acts exactly like the search icon, minus the fade animation.
        searchTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchLayout.getVisibility() == View.GONE) {
                    searchLayout.setVisibility(View.VISIBLE);
                    searchInput.requestFocus();
                    AppUtils.toggleKeyboard(getActivity(), true);
                    searchTitle.setVisibility(View.GONE);
                    searchIcon.setClickable(false);
                } else {

                    searchLayout.setVisibility(View.GONE);
                    searchTitle.setVisibility(View.VISIBLE);
                    AppUtils.toggleKeyboard(getActivity(), false);

                }
            }
        });
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                // A first tap on a non-empty field only clears the text; a tap on an empty field
                // closes the search. Clearing fires the TextWatcher with "", and filterSongs("")
                // matches every title, so the full list comes back.
                if (searchInput.getText() == null || searchInput.getText().toString().isEmpty()) {
                    searchTitle.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);
                    searchIcon.setClickable(true);
                    AppUtils.toggleKeyboard(getActivity(), false);
                } else {
                    searchInput.setText(null);

                }
            }
        });

    }


    /**
     * Used when the storage permission is refused. It stores an empty list under key 0, so later
     * searches find nothing, and shows the empty state and the ad container.
     */
    private void resetSongList() {
        loadingBar.setVisibility(View.VISIBLE);

        List<Song> songs = new ArrayList<>();

        AppStore.getInstance().put(0, songs);
        displayedSongs.clear();
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
        adsContainer.setVisibility(View.VISIBLE);

        songAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);

        loadingBar.setVisibility(View.GONE);
    }


    /**
     * The page number travels in the arguments Bundle so onCreate can read it back. This factory
     * is how getArguments() in onCreate gets a non-null Bundle.
     */
    public static TrackFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        TrackFragment fragment = new TrackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Drops every entry that is not a Song: the cast throws for other objects and the loop skips
     * them. For example, [song A, inserted entry, song B] becomes [A, B]. This keeps only songs in
     * the queue.
     */
    private List<Song> toSongList(List<Object> list) {
        List<Song> songs = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            Song song = null;
            try {
                song = (Song) list.get(i);
            } catch (Exception e) {
                continue;
            }
            songs.add(song);
        }

        return songs;
    }

    /**
     * Case-insensitive substring match on titles from the full list in AppStore key 0. For
     * example, "LOVE" matches "Lovely Day". An empty criterion matches every song. The adapter
     * holds the same displayedSongs object, so the list is changed in place with clear and addAll
     * rather than replaced.
     */
    private void filterSongs(String criterion) {
        loadingBar.setVisibility(View.VISIBLE);

        List<Song> allSongs = (List<Song>) AppStore.getInstance().get(0);
        List<Song> filteredSongs = new ArrayList<>();

        for (Song song : allSongs) {
            if (song.getTitle().toLowerCase().contains(criterion.toLowerCase())) {
                filteredSongs.add(song);
            }
        }

        if (filteredSongs.size() > 0) {
            displayedSongs.clear();
            displayedSongs.addAll(filteredSongs);
            // Inserts extra non-song entries between the matches. This is why displayedSongs is a
            // List<Object>, and why playSongAt and the click handler check types and cast.
            AppUtils.insertListAdsConditional(displayedSongs);
            queueLoaded = false;

            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        } else {
            displayedSongs.clear();
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }

        songAdapter.notifyDataSetChanged();
        loadingBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Request code 123 must match the case in onRequestPermissionsResult. When the permission is
     * already granted, the caller's art flag is passed through; after a grant, that callback
     * always loads with art.
     */
    private void loadSongsWithPermission(final boolean withArtLoading) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
        } else {
            loadSongsAsync(withArtLoading);
        }
    }

    /**
     * Index is into displayedSongs, which also holds non-song entries. Any exception, such as a
     * failed cast or a missing AppStore value, is swallowed, and the tap then does nothing.
     */
    private void playSongAt(int index) {
        try {
            MainActivity activity = (MainActivity) getActivity();
            Song song = (Song) displayedSongs.get(index);

            MediaItemFactory mediaItemFactory = (MediaItemFactory) AppStore.getInstance().get(2);
            int listCode = (Integer) AppStore.getInstance().get(1);

            // If key 1 holds 0 and the tapped song matches the current media item by title, artist
            // and path, it opens the player screen instead of restarting the track.
            if (listCode == 0 && song.getTitle().equals(mediaItemFactory.getTitle())
                    && song.getArtist().equals(mediaItemFactory.getArtist()) && song.getPath().equals(mediaItemFactory.getPath())) {
                activity.hideBannerAd();
                startActivity(new Intent(activity, PlayerActivity.class));

                AppUtils.toggleKeyboard(activity, false);
            } else {
                // Writes 0 under key 1, the same value the check above requires, so tapping the
                // same song again goes to the player screen.
                AppStore.getInstance().put(1, 0);

                // Update song queue only if the current song list does not equal to the current song queue
                if (!queueLoaded) {
                    List<Song> songQueue = toSongList(displayedSongs);
                    AppStore.getInstance().put(3, songQueue);
                    queueLoaded = true;
                }

                if (index >= 0 && index < displayedSongs.size()) {
                    activity.startPlayback((Song) displayedSongs.get(index), "", 0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides the search bar while loading so no filter runs against a half-built list. The query
     * runs in doInBackground off the main thread, and all view updates happen in onPostExecute on
     * the main thread.
     */
    private void loadSongsAsync(final boolean withArtLoading) {
        loadingBar.setVisibility(View.VISIBLE);
        searchBox.setVisibility(View.GONE);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Writes the shared songs field, which onPostExecute and the art loaders then
                // read. A new load replaces the field's reference.
                songs = queryDeviceSongs(withArtLoading);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Sorts with String.compareTo, which is case-sensitive: "Zebra" sorts before
                // "apple" because uppercase letters have lower char values.
                Collections.sort(songs, new Comparator<Song>() {
                    public int compareByTitle(Song one, Song other) {
                        return one.getTitle().compareTo(other.getTitle());
                    }

                    @Override
                    public int compare(Song one, Song other) {
                        return compareByTitle(one, other);
                    }
                });

                // Key 0 always gets the full sorted list, even when it is empty. filterSongs
                // searches this list.
                AppStore.getInstance().put(0, songs);

                if (songs.size() > 0) {
                    displayedSongs.clear();
                    displayedSongs.addAll(songs);
                    AppUtils.insertListAdsConditional(displayedSongs);
                    queueLoaded = false;

                    emptyImage.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);

                    adsContainer.setVisibility(View.GONE);
                } else {
                    displayedSongs.clear();
                    emptyImage.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.VISIBLE);

                    adsContainer.setVisibility(View.VISIBLE);
                }

                songAdapter.notifyDataSetChanged();
                loadingBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);

                ((MainActivity) getActivity()).markOtherTabsDirty(0);

                // Without art from the query, thumbnails are preloaded first and the album art
                // loader starts one second after the preload finishes. With art already read in
                // the query, only the album art loader runs, after one second.
                if (!withArtLoading) {
                    // Preload song thumbnails first then start the album art loader
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            new ThumbnailPreloader(songAdapter, songs).setListener(new ThumbnailPreloader.PreloadListener() {
                                @Override
                                public void onPreloaded() {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlbumArtLoader(getActivity(), songs).execute();
                                        }
                                    }, 1000);
                                }
                            }).execute();
                        }
                    });
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new AlbumArtLoader(getActivity(), songs).execute();
                        }
                    }, 1000);
                }

                searchBox.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    List<Song> songs;

    /**
     * Returns an empty list when the resolver returns a null cursor. The query is ordered by
     * TITLE, but loadSongsAsync sorts again by song title afterwards. The name given to each Song
     * comes from displayNameOf(path), not from the TITLE column.
     */
    private List<Song> queryDeviceSongs(boolean withArt) {
        List<Song> songs = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        ContentResolver resolver = getActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
        };
        // Keeps only rows the media store flags as music.
        String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        Cursor cursor = resolver.query(uri, columns, where, null, MediaStore.Audio.Media.TITLE + " ASC");

        if (cursor != null) {
            // With no rows, moveToFirst leaves the cursor after the last row, so the loop body
            // never runs.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex(columns[0]));
                String artist = cursor.getString(cursor.getColumnIndex(columns[2]));
                String album = cursor.getString(cursor.getColumnIndex(columns[3]));
                String duration = cursor.getString(cursor.getColumnIndex(columns[4]));
                String path = cursor.getString(cursor.getColumnIndex(columns[5]));
                Long albumId = cursor.getLong(cursor.getColumnIndex(columns[6]));

                String name = AppUtils.displayNameOf(path);
                Song song = new Song(id, name, artist, album, duration, path);

                song.setAlbumId(albumId);

                // Set album art if the 'withArt' argument is true
                if (withArt) {
                    try {
                        try {
                            // If the plain path call throws, the overload taking a header map is
                            // tried with an empty map. A failure there too is caught below.
                            retriever.setDataSource(path);
                        } catch (Exception e) {
                            retriever.setDataSource(path, new HashMap<String, String>());
                        }

                        byte[] art = retriever.getEmbeddedPicture();

                        // Art is stored only when the file has a non-empty embedded picture. Any
                        // failure only skips the art, and the song is still added.
                        if (art != null && art.length > 0) {
                            song.setAlbumArt(art);
                        }
                    } catch (Exception e) {
                    }
                }

                songs.add(song);
                cursor.moveToNext();
            }

            cursor.close();
        }
        try {
            // One retriever is reused for every row and released once after the loop, whether or
            // not a cursor was returned.
            retriever.release();
        } catch (Exception e) {
        }

        return songs;
    }

    /**
     * Backing list shared by reference with songAdapter. It holds Songs mixed with the entries
     * that insertListAdsConditional inserts.
     */
    private List<Object> displayedSongs;

    public void notifyAdapterChanged() {
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Fills adsContainer again, then redraws the list.
     */
    public void refreshAdsAndList() {
        AppUtils.showNativeAd(adsContainer);
        songAdapter.notifyDataSetChanged();
    }

    public void notifyListChanged() {
        songAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_song, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize component references
        loadingBar = (ProgressBar) getActivity().findViewById(R.id.pb_song_loading);
        loadingBar.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);

        emptyText = (TextView) getActivity().findViewById(R.id.tv_song_no_song);
        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_song_no_song);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_song);

        AppUtils.showNativeAd(adsContainer);

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_song);
        displayedSongs = new ArrayList<>();

        // Setup the adapter
        songAdapter = new SongAdapter2(getActivity(), displayedSongs, 0);
        songAdapter.setFooterShown(true);

        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_song);
        recyclerView.setAdapter(songAdapter);
        recyclerView.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(getActivity()));
        searchBox = view.findViewById(R.id.box_search);

        recyclerView.addOnScrollListener(new HidingScrollListener() {
            @Override
            public void onHide() {
                // Slides the search bar up by its own measured height so it fully leaves the
                // screen, and back to 0 on show.
                searchBox.animate().translationY(-searchBox.getMeasuredHeight()).setInterpolator(new AccelerateInterpolator(2));
            }

            @Override
            public void onShow() {
                searchBox.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2));
            }
        });

        // Setup recycler view item click listener
        RecyclerItemClickHelper.attach(recyclerView).setOnItemClickListener(new RecyclerItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View view) {
                // Adapter positions are one ahead of displayedSongs indexes, so position 1 maps to
                // index 0. Only entries whose view type is 0 start playback.
                if (AppUtils.viewTypeAt(displayedSongs, position - 1) == 0) {
                    playSongAt(position - 1);
                }
            }
        });

        // Setup is posted and then delayed 30 ms, so it runs after the current layout pass. If the
        // second attempt in the catch also throws, the exception propagates.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Set up the search views after a short delay, retrying once on failure
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setupSearchViews();
                        } catch (Exception e) {
                            setupSearchViews();
                        }
                    }
                }, 30);
            }
        });

        // The first load waits one second and never reads art during the query; art comes from the
        // loaders started in onPostExecute.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSongsWithPermission(false);
            }
        }, 1000);


        // Setup the swipe refresh layout
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reapplySearch();
                // The refresh spinner itself is stopped later, by filterSongs or by the async
                // load's onPostExecute.
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posted so it runs on the main thread after the current event. A non-empty search is
     * re-filtered against the stored list, and an empty one reloads from the media store. Before
     * the search views exist, searchInput is null and nothing happens.
     */
    public void reapplySearch() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (searchInput != null) {
                    String searchText = searchInput.getText().toString();
                    if (!searchText.isEmpty()) {
                        filterSongs(searchText);
                    } else {
                        loadSongsWithPermission(false);
                    }
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // An empty grantResults array, which Android reports when the request is
                // cancelled, is treated as a refusal. A grant loads with art read during the
                // query.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadSongsAsync(true);
                } else {
                    resetSongList();
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was created through newInstance.
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Raises the keyboard again when returning to the screen with the search field still
        // focused. It is skipped before the search views are set up.
        if (searchInput != null) {
            if (searchInput.isFocused())
                AppUtils.toggleKeyboard(getActivity(), true);
        }


    }
}
