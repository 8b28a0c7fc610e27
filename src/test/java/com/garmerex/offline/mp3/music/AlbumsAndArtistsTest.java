/*
 * Drives MainActivity through Robolectric as a user would, and checks what the Albums and Artists
 * screens show. Every test but the last installs audio files through DeviceHost, keeps them in the
 * files field, builds the activity and settles it. The tests then move through tabs and lists with
 * select, list, tap, pull and the delete helpers. They read on-screen text with DeviceHost.texts
 * and playback state from DeviceHost.service. The last test writes AppStore keys 1 and 2 directly
 * and checks SongLoader.isPlaying with no screen involved.
 */
package com.garmerex.offline.mp3.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.activities.PlayerActivity;
import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.storage.SongLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

/** The Albums and Artists tabs from the app's start: browse, play, delete, refresh, empty state. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsAndArtistsTest {
    /**
     * Album rows of the default install, read as title then artist for each row. The expected
     * order is Blue Lake, Green Field, Red Hill.
     */
    private static final List<String> ALBUMS =
            asList("Blue Lake", "Ann Arbor", "Green Field", "Ben Cole", "Red Hill", "Ann Arbor");
    /**
     * Artist rows of the default install, read as name then count. Ann Arbor has Blue Lake and Red
     * Hill, so it shows 2 albums.
     */
    private static final List<String> ARTISTS =
            asList("Ann Arbor", "2 albums, 3 songs", "Ben Cole", "1 album, 1 song");

    /**
     * Set by each test's install; file() searches it, so file() must only be called after an
     * install.
     */
    private List<File> files;

    // ---- jobs, from the app's start ----

    @Test
    public void albumOpensItsTracksPlaysOneThenOpensThePlayerAndGoesBack() throws Exception {
        MainActivity activity = start();
        select(activity, 1);
        assertEquals(ALBUMS, DeviceHost.texts(list(activity, R.id.rv_album)));

        tap(list(activity, R.id.rv_album), "Blue Lake");
        assertEquals(asList("Blue Lake"), DeviceHost.texts(activity.findViewById(R.id.tv_album_detail_title)));
        RecyclerView tracks = list(activity, R.id.rv_album_detail);
        // Each track row reads title, artist and duration, so two tracks give six texts.
        assertEquals(asList("Morning Tide", "Ann Arbor", "00:03", "Night Swim", "Ann Arbor", "00:04"),
                DeviceHost.texts(tracks));

        tap(tracks, "Night Swim");
        // The track plays with the album as its source, and the queue holds only the album's two
        // tracks.
        assertPlaying("Night Swim", "Blue Lake", 2);
        assertEquals(asList("Night Swim", "Ann Arbor"), DeviceHost.texts(activity.findViewById(R.id.rl_playing)));
        // The first tap only starts playback. A second tap on the song already playing is what
        // opens PlayerActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(tracks, "Night Swim");
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.ib_album_detail_back).performClick();
        DeviceHost.settle(500);
        // After the back button the detail list is no longer in the view tree at all, not just
        // hidden.
        assertNull(activity.findViewById(R.id.rv_album_detail));
        assertEquals(ALBUMS, DeviceHost.texts(list(activity, R.id.rv_album)));
    }

    @Test
    public void albumDeleteIsRefusedWhileItsSongPlaysThenAsksDeletesAndUpdatesTheTabs() throws Exception {
        MainActivity activity = start();
        tap(list(activity, R.id.rv_song), "Morning Tide");   // played from the Songs tab
        select(activity, 1);
        tap(list(activity, R.id.rv_album), "Blue Lake");

        // The song playing came from the Songs tab, with no playlist. isPlaying then ignores the
        // tab, so the album delete is refused with a toast and no dialog.
        chooseAlbumDelete(activity);
        assertEquals(activity.getString(R.string.msg_song_playing_song_delete_album),
                ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(file("Morning Tide").exists());

        activity.findViewById(R.id.playing_play).performClick();   // pause
        DeviceHost.settle(300);
        // Once paused, the song no longer counts as playing, so the same delete now asks for
        // confirmation.
        chooseAlbumDelete(activity);
        answer(activity.getString(R.string.confirm_delete_album), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_delete_album_ok), ShadowToast.getTextOfLatestToast());
        // Both Blue Lake songs are gone, while the other albums' files stay.
        assertFalse(file("Morning Tide").exists() || file("Night Swim").exists());
        assertTrue(file("Climb").exists() && file("Open Sky").exists());

        assertEquals(asList("Green Field", "Ben Cole", "Red Hill", "Ann Arbor"),
                DeviceHost.texts(list(activity, R.id.rv_album)));
        select(activity, 2);
        // Ann Arbor keeps only Red Hill with Climb, so its count drops to 1 album, 1 song.
        assertEquals(asList("Ann Arbor", "1 album, 1 song", "Ben Cole", "1 album, 1 song"),
                DeviceHost.texts(list(activity, R.id.rv_artist)));
        select(activity, 0);
        assertEquals(asList("Climb", "Ann Arbor", "00:02", "Open Sky", "Ben Cole", "00:05"),
                DeviceHost.texts(list(activity, R.id.rv_song)));
    }

    @Test
    public void artistOpensItsSongsPlaysOneThenOpensThePlayerAndGoesBack() throws Exception {
        MainActivity activity = start();
        select(activity, 2);
        assertEquals(ARTISTS, DeviceHost.texts(list(activity, R.id.rv_artist)));

        tap(list(activity, R.id.rv_artist), "Ann Arbor");
        assertEquals(asList("Ann Arbor"), DeviceHost.texts(activity.findViewById(R.id.tv_artist_detail_title)));
        RecyclerView songs = list(activity, R.id.rv_artist_detail);
        // All three Ann Arbor songs are listed in this order, mixing both of its albums.
        assertEquals(asList("Climb", "Ann Arbor", "00:02", "Morning Tide", "Ann Arbor", "00:03",
                "Night Swim", "Ann Arbor", "00:04"), DeviceHost.texts(songs));

        tap(songs, "Climb");
        // Playing from the artist list makes the artist the source, with a queue of its three
        // songs.
        assertPlaying("Climb", "Ann Arbor", 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(songs, "Climb");
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.ib_artist_detail_back).performClick();
        DeviceHost.settle(500);
        assertNull(activity.findViewById(R.id.rv_artist_detail));
        assertEquals(ARTISTS, DeviceHost.texts(list(activity, R.id.rv_artist)));
    }

    @Test
    public void artistDeleteIsRefusedWhileItsSongPlaysThenAsksDeletesAndUpdatesTheTabs() throws Exception {
        MainActivity activity = start();
        select(activity, 1);
        tap(list(activity, R.id.rv_album), "Green Field");
        tap(list(activity, R.id.rv_album_detail), "Open Sky");   // played from the Albums tab
        select(activity, 2);

        // Open Sky plays from the Albums tab, yet it still blocks deleting its artist. This is
        // because a playing file counts from any tab.
        chooseArtistDelete(activity, "Ben Cole");
        assertEquals(activity.getString(R.string.msg_song_playing_song_delete_artist),
                ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.playing_play).performClick();   // pause
        DeviceHost.settle(300);
        chooseArtistDelete(activity, "Ben Cole");
        // The negative answer deletes nothing; the next delete has to show the dialog again.
        answer(activity.getString(R.string.confirm_delete_artist), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(file("Open Sky").exists());
        chooseArtistDelete(activity, "Ben Cole");
        answer(activity.getString(R.string.confirm_delete_artist), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_delete_artist_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(file("Open Sky").exists());
        assertTrue(file("Morning Tide").exists());

        // Only the Ann Arbor row remains, which is the first two texts of ARTISTS.
        assertEquals(ARTISTS.subList(0, 2), DeviceHost.texts(list(activity, R.id.rv_artist)));
        select(activity, 1);
        assertEquals(asList("Blue Lake", "Ann Arbor", "Red Hill", "Ann Arbor"),
                DeviceHost.texts(list(activity, R.id.rv_album)));
        select(activity, 0);
        assertFalse(DeviceHost.texts(list(activity, R.id.rv_song)).contains("Open Sky"));
    }

    /**
     * Two files share the title Climb under different artists. Deleting Ben Cole must remove only
     * its own file's media row.
     */
    @Test
    public void deletingAnArtistKeepsTheMediaRowOfAnotherArtistsSongOfTheSameTitle() throws Exception {
        File folder = Files.createTempDirectory("songs").toFile();
        song(folder, "Ann Arbor", "Red Hill", "Climb");
        song(folder, "Ben Cole", "Green Field", "Climb");
        files = DeviceHost.install(folder);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.settle();
        select(activity, 2);
        chooseArtistDelete(activity, "Ben Cole");
        answer(activity.getString(R.string.confirm_delete_artist), AlertDialog.BUTTON_POSITIVE);

        select(activity, 0);
        pull(activity, R.id.srl_song);   // reads the media store again
        // After the media store is read again, only Ann Arbor's Climb remains. Its length of 1 in
        // song() shows as 00:01.
        assertEquals(asList("Climb", "Ann Arbor", "00:01"), DeviceHost.texts(list(activity, R.id.rv_song)));
    }

    /**
     * The Albums tab is chosen before the songs load (it may still show "No albums"); each pull
     * ends with the spinner stopped and the list loaded.
     */
    @Test
    public void pullToRefreshReloadsEachList() throws Exception {
        files = DeviceHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        DeviceHost.settle();
        pull(activity, R.id.srl_album);
        assertEquals(ALBUMS, DeviceHost.texts(list(activity, R.id.rv_album)));
        tap(list(activity, R.id.rv_album), "Red Hill");
        // Pulling in the album detail reloads that album's songs; Red Hill holds only Climb.
        pull(activity, R.id.srl_album_detail);
        assertEquals(asList("Climb", "Ann Arbor", "00:02"), DeviceHost.texts(list(activity, R.id.rv_album_detail)));

        select(activity, 2);
        pull(activity, R.id.srl_artist);
        assertEquals(ARTISTS, DeviceHost.texts(list(activity, R.id.rv_artist)));
        tap(list(activity, R.id.rv_artist), "Ben Cole");
        pull(activity, R.id.srl_artist_detail);
        assertEquals(asList("Open Sky", "Ben Cole", "00:05"), DeviceHost.texts(list(activity, R.id.rv_artist_detail)));
    }

    @Test
    public void withNoSongsEachTabShowsItsEmptyState() throws Exception {
        // An empty folder installs no songs, so every list has nothing to show.
        files = DeviceHost.install(Files.createTempDirectory("none").toFile());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.settle();
        select(activity, 1);
        // The empty message is read from the refresh layout's parent, where it sits beside the
        // list.
        assertEquals(asList(activity.getString(R.string.no_album)), texts(activity, R.id.srl_album));
        select(activity, 2);
        assertEquals(asList(activity.getString(R.string.no_artist)), texts(activity, R.id.srl_artist));
    }

    // ---- the rules these rest on ----

    /** Albums and artists group by title and name (each once), sort, and count distinct albums. */
    @Test
    public void groupsSortsAndCountsByTitleAndName() throws Exception {
        File folder = Files.createTempDirectory("songs").toFile();
        song(folder, "Zoe", "Delta", "Arc");
        song(folder, "Zoe", "Delta", "Bay");
        song(folder, "Zoe", "Cove", "Cape");
        song(folder, "Amy", "Brook", "Dune");
        files = DeviceHost.install(folder);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.settle();
        select(activity, 1);
        // Albums sort by title and each appears once: Delta has two songs but only one row.
        assertEquals(asList("Brook", "Amy", "Cove", "Zoe", "Delta", "Zoe"),
                DeviceHost.texts(list(activity, R.id.rv_album)));
        select(activity, 2);
        // Zoe counts 2 distinct albums (Delta and Cove) across 3 songs.
        assertEquals(asList("Amy", "1 album, 1 song", "Zoe", "2 albums, 3 songs"),
                DeviceHost.texts(list(activity, R.id.rv_artist)));
    }

    /** What refuses a delete: the song's file is playing, whichever tab started it. */
    @Test
    public void aSongCountsAsPlayingWhenItsFileIsPlayingFromAnyTab() {
        // Key 1 holds the tab the current song was started from (0 here), and key 2 holds the
        // now-playing item.
        AppStore.getInstance().put(1, 0);
        AppStore.getInstance().put(2, MediaItemFactory.create("A", "Ann", "/a", "", true));
        assertTrue(SongLoader.isPlaying("A", "Ann", "/a", "", 1));
        // With no playlist given, the tab is not compared, so tabs 1 and 2 both match.
        assertTrue(SongLoader.isPlaying("A", "Ann", "/a", "", 2));
        assertFalse(SongLoader.isPlaying("A", "Ann", "/b", "", 1));
        assertFalse(SongLoader.isPlaying("A", "Bob", "/a", "", 1));
        assertFalse(SongLoader.isPlaying("B", "Ann", "/a", "", 1));
        // In a playlist only the tab and playlist it plays from count.
        assertFalse(SongLoader.isPlaying("A", "Ann", "/a", "Mix", 3));
        AppStore.getInstance().put(1, 3);
        AppStore.getInstance().put(2, MediaItemFactory.create("A", "Ann", "/a", "Mix", true));
        assertTrue(SongLoader.isPlaying("A", "Ann", "/a", "Mix", 3));
        // Tab 3 now matches, but playlist "Other" differs from "Mix".
        assertFalse(SongLoader.isPlaying("A", "Ann", "/a", "Other", 3));
        AppStore.getInstance().put(2, MediaItemFactory.create("A", "Ann", "/a", "Mix", false));
        // The item built with false as its last argument makes even a full match false, because
        // only a song still playing counts.
        assertFalse(SongLoader.isPlaying("A", "Ann", "/a", "", 1));
    }

    // ---- helpers ----

    private MainActivity start() throws Exception {
        files = DeviceHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.settle();
        return activity;
    }

    private File file(String title) {
        for (File file : files) {
            if (file.getName().equals(title + ".wav")) {
                return file;
            }
        }
        // A title with no installed file fails with that title, rather than returning null.
        throw new AssertionError(title);
    }

    /**
     * Each song is written as a length-1 file named by its title, inside artist and album folders.
     */
    private static void song(File folder, String artist, String album, String title) throws Exception {
        File dir = new File(new File(folder, artist), album);
        dir.mkdirs();
        DeviceHost.writeWav(new File(dir, title + ".wav"), 1);
    }

    private static void select(MainActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(tab).select();
        // Each step settles for a fixed delay so that tab changes and the loads they start have
        // finished before the next assertion.
        DeviceHost.settle(500);
    }

    private static List<String> texts(MainActivity activity, int refreshLayout) {
        // The parent is read so that views beside the list, such as the empty-state text, are
        // included.
        return DeviceHost.texts((View) activity.findViewById(refreshLayout).getParent());
    }

    private static RecyclerView list(MainActivity activity, int id) {
        // Measuring and laying out at 1080 by 1800 makes the RecyclerView create its child rows.
        // Without this, getChildCount would be 0 and row() would find nothing.
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list;
    }

    /** The shown row with the text. */
    private static View row(RecyclerView list, String text) {
        // Only rows that are currently laid out are searched, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (DeviceHost.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + DeviceHost.texts(list));
    }

    private static void tap(RecyclerView list, String text) {
        row(list, text).performClick();
        DeviceHost.settle(500);
    }

    private static void chooseAlbumDelete(MainActivity activity) {
        activity.findViewById(R.id.ib_album_detail_more).performClick();
        // The album's more button opens a popup whose content is a ListView. Its first item must
        // read Delete before it is clicked.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) menu.getContentView();
        assertEquals(activity.getString(R.string.action_delete), DeviceHost.texts(items.getAdapter().getView(0, null, items)).get(0));
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        DeviceHost.settle(300);
    }

    private static void chooseArtistDelete(MainActivity activity, String artist) {
        // Each artist row has its own more button, and the delete entry is then picked from the
        // popup it opens.
        row(list(activity, R.id.rv_artist), artist).findViewById(R.id.ib_item_artist_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.pw_artist_delete).performClick();
        DeviceHost.settle(300);
    }

    private static void answer(String question, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must contain the question, so a wrong dialog fails here.
        assertTrue(DeviceHost.texts(dialog.getWindow().getDecorView()).contains(question));
        ((AlertDialog) dialog).getButton(button).performClick();
        // Clearing the latest dialog means a later answer or assertNull only sees dialogs shown
        // after this one.
        ShadowDialog.reset();
        DeviceHost.settle(500);
    }

    private static void assertPlaying(String title, String source, int queueSize) {
        // Reads the service through DeviceHost: it must be playing the title, from the given
        // source, with a queue of queueSize songs.
        assertTrue(DeviceHost.service.isPlaying());
        assertEquals(title, DeviceHost.service.getCurrentSong().getTitle());
        assertEquals(source, DeviceHost.service.getPlaylistTitle());
        assertEquals(queueSize, DeviceHost.service.getPlaylist().size());
    }

    /**
     * A downward drag on the list; the spinner's animation, which Robolectric does not run, is
     * then ended as a frame would end it, which is when the layout tells the app to refresh.
     */
    private static void pull(MainActivity activity, int id) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // The drag starts at y 100 and moves 80 pixels in each of ten steps to end at 900. This is
        // far enough for the layout to start refreshing on release.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 100, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 500, 100 + i * 80, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 500, 900, 0));
        assertTrue(layout.isRefreshing());
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // The non-list child is the spinner view. Its onAnimationEnd is invoked by reflection
            // in place of the frame Robolectric does not run.
            if (!(child instanceof RecyclerView)) {
                Method end = child.getClass().getMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            }
        }
        DeviceHost.settle(300);
        // The spinner has stopped, which means the reload finished within the settle.
        assertFalse(layout.isRefreshing());
    }
}
