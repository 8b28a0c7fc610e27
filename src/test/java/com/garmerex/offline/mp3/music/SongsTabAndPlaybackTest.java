/*
 * Drives MainActivity under Robolectric through its Songs tab, then checks SongLoader on its own.
 * The screen tests build the activity with start or startAgain and read what it shows through the
 * flattened texts of the list, the mini player bar or a dialog. They cover search filtering,
 * pull-to-refresh after a new media row, the empty state after a denied permission, playback from
 * a tapped row, and the exit dialog. start installs DeviceHost before building. startAgain only
 * builds, so anything kept by an earlier activity in the same test, such as the never-show-again
 * choice, is still in place.
 */
package com.garmerex.offline.mp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.activities.PlayerActivity;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.service.PlayerState;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.storage.SongLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The Songs tab, playback from it with the mini player, and leaving the app, all from MainActivity's
 * start; then the song lists SongLoader gives playback.
 */
@RunWith(RobolectricTestRunner.class)
public class SongsTabAndPlaybackTest {
    /**
     * The Songs list read as flat text: title, artist and mm:ss duration for each row, four rows
     * in title order, with durations of 2 to 5 seconds.
     */
    private static final List<String> ALL = Arrays.asList("Climb", "Ann Arbor", "00:02", "Morning Tide",
            "Ann Arbor", "00:03", "Night Swim", "Ann Arbor", "00:04", "Open Sky", "Ben Cole", "00:05");

    private static MainActivity start() throws Exception {
        DeviceHost.install();
        return startAgain();
    }

    /**
     * setup() takes the activity through create, start and resume. settle() then lets the song
     * load finish before a test reads the list.
     */
    private static MainActivity startAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.settle();
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.rv_song);
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the row of the song at the index (the row above the songs is the adapter's footer). */
    private static void tapSong(MainActivity activity, int index) {
        list(activity).findViewHolderForAdapterPosition(index + 1).itemView.performClick();
    }

    @Test
    public void songsTabListsByTitleSearchFiltersAndPullReloads() throws Exception {
        MainActivity activity = start();
        // The first listing already comes sorted by title, so it equals ALL.
        assertEquals(ALL, DeviceHost.texts(list(activity)));

        activity.findViewById(R.id.ib_song_search).performClick();
        TextView search = (TextView) activity.findViewById(R.id.actv_song_search_track);
        // The upper-case query still finds "Night Swim", so matching ignores case. The 300 ms
        // settle lets the filtered list reach the adapter.
        search.setText("NIGHT");
        DeviceHost.settle(300);
        assertEquals(Arrays.asList("Night Swim", "Ann Arbor", "00:04"), DeviceHost.texts(list(activity)));
        search.setText("zzz");
        DeviceHost.settle(300);
        // A query with no match leaves no rows and shows the no-song text instead.
        assertEquals(Arrays.asList(), DeviceHost.texts(list(activity)));
        assertTrue(shown(activity, R.id.tv_song_no_song));
        activity.findViewById(R.id.ib_song_clear_search_text).performClick();
        DeviceHost.settle(300);
        assertEquals(ALL, DeviceHost.texts(list(activity)));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Afterglow");
        values.put(MediaStore.Audio.Media.ARTIST, "Ben Cole");
        values.put(MediaStore.Audio.Media.ALBUM, "Green Field");
        // 61000 ms is 61 s, which the row shows as 01:01.
        values.put(MediaStore.Audio.Media.DURATION, 61000);
        values.put(MediaStore.Audio.Media.DATA, "/music/Afterglow.wav");
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // The insert goes through the content resolver to the same media rows the app loads, so
        // only a reload can make the new song appear.
        activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.srl_song);
        pullDown(refresh);
        // The spinner stays on while the reload is pending and goes off once settle() lets it
        // finish.
        assertTrue(refresh.isRefreshing());
        DeviceHost.settle();
        assertFalse(refresh.isRefreshing());
        // "Afterglow" sorts before "Climb", so it takes the first row. 15 texts is five songs
        // times three texts each.
        assertEquals(Arrays.asList("Afterglow", "Ben Cole", "01:01"), DeviceHost.texts(list(activity)).subList(0, 3));
        assertEquals(15, DeviceHost.texts(list(activity)).size());
    }

    /**
     * Drags the list down past the trigger distance. The spinner then animates into place and calls
     * the refresh listener when the animation ends; Robolectric draws no frames, so that call is made
     * here, as the end of the animation would.
     */
    private static void pullDown(SwipeRefreshLayout refresh) throws Exception {
        // One down event at y=100, moves from 120 to 1300 in steps of 40 (30 moves), then the up
        // event at 1300. Each event's time grows with y, which gives a 1200 px drag.
        long time = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int y = 120; y <= 1300; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + 1400, MotionEvent.ACTION_UP, 300, 1300, 0));
        // mListener is a private field of the support library's SwipeRefreshLayout, so it is read
        // by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void deniedStoragePermissionShowsTheEmptyState() throws Exception {
        DeviceHost.install();
        // The permission is denied before the activity is built, so the check made at startup
        // finds it missing and asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startAgain();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        // Feeds back the request the activity made, answered as denied, as the system would after
        // the user refuses.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        DeviceHost.settle();

        assertEquals(Arrays.asList(), DeviceHost.texts(list(activity)));
        assertTrue(shown(activity, R.id.iv_song_no_song));
        assertEquals("No songs", ((TextView) activity.findViewById(R.id.tv_song_no_song)).getText().toString());
        assertTrue(shown(activity, R.id.tv_song_no_song));
    }

    @Test
    public void tappedSongPlaysAndTheMiniPlayerControlsIt() throws Exception {
        MainActivity activity = start();
        View bar = activity.findViewById(R.id.rl_playing);
        // Index 2 in title order is "Night Swim", which sits at adapter position 3.
        tapSong(activity, 2);
        DeviceHost.settle(1000);

        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(Arrays.asList("Night Swim", "Ann Arbor"), DeviceHost.texts(bar));
        assertEquals(PlayerState.STARTED, DeviceHost.service.getPlayerState());
        assertEquals("Night Swim", DeviceHost.service.getCurrentSong().getTitle());
        // Position 3 is the tapped row, so its playing marker must now show.
        View row = list(activity).findViewHolderForAdapterPosition(3).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_item_song_playing_1).getVisibility());

        // The same play button pauses when started and resumes when paused.
        activity.findViewById(R.id.playing_play).performClick();
        DeviceHost.settle(500);
        assertEquals(PlayerState.PAUSED, DeviceHost.service.getPlayerState());
        int pausedAt = DeviceHost.service.getCurrentPosition();
        activity.findViewById(R.id.playing_play).performClick();
        DeviceHost.settle(200);
        assertEquals(PlayerState.STARTED, DeviceHost.service.getPlayerState());
        // The position may only grow after resuming, since playback goes on from where it was
        // paused.
        assertTrue("resumes where it paused", DeviceHost.service.getCurrentPosition() >= pausedAt);

        // Next from "Night Swim" goes to "Open Sky". Two prev clicks before one settle go back
        // through "Night Swim" to "Morning Tide".
        activity.findViewById(R.id.playing_next).performClick();
        DeviceHost.settle(200);
        assertEquals(Arrays.asList("Open Sky", "Ben Cole"), DeviceHost.texts(bar));
        assertEquals(PlayerState.STARTED, DeviceHost.service.getPlayerState());
        activity.findViewById(R.id.playing_prev).performClick();
        activity.findViewById(R.id.playing_prev).performClick();
        DeviceHost.settle(200);
        assertEquals(Arrays.asList("Morning Tide", "Ann Arbor"), DeviceHost.texts(bar));

        bar.performClick();
        // Robolectric records the started intent without launching the activity, so only its
        // target class is checked.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void backAsksToExitKeepsNeverShowAgainAndYesCloses() throws Exception {
        MainActivity activity = start();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's texts in view order: message, checkbox, then the negative and positive
        // buttons.
        assertEquals(Arrays.asList("Exit the app?", "Don't show again", "No", "Yes"),
                DeviceHost.texts(dialog.getWindow().getDecorView()));

        // Ticking the box before Yes is what stores the choice that startAgain relies on below.
        dialog.findViewById(R.id.cb_never_show_again).performClick();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DeviceHost.settle(300);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());

        // A second activity in the same test: with the choice stored, back closes it straight
        // away. No new dialog is made, so the latest dialog is still the old one.
        MainActivity again = startAgain();
        again.onBackPressed();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
    }

    @Test
    public void songLoaderGivesTheQueueOrLibraryForSongsAndMatchesAlbumOrArtist() {
        // Song arguments: id, title, artist, album, duration as a string, and path. "Blue Lake" is
        // shared as an album, "Ann Arbor" as an artist.
        Song tide = new Song(1, "Morning Tide", "Ann Arbor", "Blue Lake", "3000", "/m/tide.wav");
        Song climb = new Song(2, "Climb", "Ann Arbor", "Red Hill", "2000", "/m/climb.wav");
        Song sky = new Song(3, "Open Sky", "Ben Cole", "Blue Lake", "5000", "/m/sky.wav");
        List<Song> library = Arrays.asList(tide, climb, sky);
        // getInstance hands out one shared store, so keys 0 and 3 are cleared first. With neither
        // key present, a lookup gives null.
        AppStore store = AppStore.getInstance();
        store.remove(0);
        store.remove(3);
        assertNull(SongLoader.loadPlaylistSongs(null, "Blue Lake"));

        store.put(0, library);
        // With an empty name, the key-0 list comes back as the same object. Once key 3 is set, its
        // list is returned in its place.
        assertSame(library, SongLoader.loadPlaylistSongs(null, ""));
        List<Song> queue = Arrays.asList(sky);
        store.put(3, queue);
        assertSame(queue, SongLoader.loadPlaylistSongs(null, ""));

        // A non-empty name matches album or artist against the key-0 list, not the key-3 one, and
        // keeps the library order. For example, "Blue Lake" gives tide and sky even though the
        // queue holds only sky.
        assertEquals(Arrays.asList(tide, sky), SongLoader.loadPlaylistSongs(null, "Blue Lake"));
        assertEquals(Arrays.asList(tide, climb), SongLoader.loadPlaylistSongs(null, "Ann Arbor"));
        assertEquals(Arrays.asList(tide, sky), SongLoader.getSongsByAlbum("Blue Lake"));
        // getSongsByAlbum matches albums only, so an artist name finds nothing. getSongsByArtist
        // does the reverse.
        assertEquals(Arrays.asList(), SongLoader.getSongsByAlbum("Ann Arbor"));
        assertEquals(Arrays.asList(tide, climb), SongLoader.getSongsByArtist("Ann Arbor"));
        assertEquals(Arrays.asList(), SongLoader.getSongsByArtist("Blue Lake"));
        // Key 3 is removed so the shared store does not carry this queue into later tests.
        store.remove(3);
    }
}
