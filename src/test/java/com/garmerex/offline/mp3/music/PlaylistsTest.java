/*
 * Drives the main screen's playlist pages end to end under Robolectric. Each test seeds
 * PlaylistManager with playlists of the installed sample songs and starts MainActivity on a
 * ViewPager page. It then taps rows, row menus, the detail menu and dialogs, and checks row texts,
 * toasts, started activities and what the player service is playing. freshProcess builds the Song
 * list from the files DeviceHost.install returns, and the helpers look songs up in it by title, so
 * seeding through playlist() only works after setup. Every UI action is followed by
 * DeviceHost.settle, which gives posted work and dialogs time to finish before the assertions read
 * state.
 */
package com.garmerex.offline.mp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.activities.PlayerActivity;
import com.garmerex.offline.mp3.music.activities.PlaylistAddSongActivity;
import com.garmerex.offline.mp3.music.activities.SettingsActivity;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Playlists tab, a playlist's detail and the Favorites page, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Kept so that openAdd and save can pause and stop the main screen and later restart and
     * resume it around the add-song screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Tests write through this singleton directly, so a playlist can exist before the UI first
     * reads it.
     */
    private PlaylistManager manager;
    /** The sample songs by title, as the library lists them. */
    private final List<Song> songs = new ArrayList<>();

    @Before
    public void freshProcess() throws Exception {
        // Each file's title is its name without ".wav", and the third Song argument is the name of
        // the folder two levels up, which the rows show beside the title (Ann Arbor, Ben Cole).
        for (File file : DeviceHost.install()) {
            String title = file.getName().replace(".wav", "");
            // The duration goes in as a decimal string, and the rows render it as mm:ss; Climb,
            // for example, shows as 00:02.
            songs.add(new Song(0, title, file.getParentFile().getParentFile().getName(), "",
                    String.valueOf(DeviceHost.wavDurationMillis(file)),
                    file.getAbsolutePath()));
        }
        // Fetched after install so that it is obtained from this test's application.
        manager = PlaylistManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Linear search by exact title; an unknown title fails the test with an AssertionError naming
     * it, rather than seeding a null track.
     */
    private Song song(String title) {
        for (Song song : songs) {
            if (song.getTitle().equals(title)) {
                return song;
            }
        }
        throw new AssertionError(title);
    }

    /** Saves a playlist of the named songs, as an earlier session would have left it. */
    private void playlist(String name, String... titles) {
        // The playlist is created before tracks are added under its name; with no titles it stays
        // empty, which the Playlists tab shows as "0 song".
        manager.createPlaylist(name);
        List<Song> tracks = new ArrayList<>();
        for (String title : titles) {
            tracks.add(song(title));
        }
        manager.addTracks(tracks, name);
    }

    /** Starts the app, lets the library load and shows the given page. */
    private void start(int page) {
        // setup runs the activity through create, start and resume. The first settle lets the
        // library load before the page switch, and the second lets the chosen page fill in.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        DeviceHost.settle();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(page);
        DeviceHost.settle(300);
    }

    private RecyclerView list(int id) {
        // Robolectric does not lay views out by itself, and a RecyclerView creates view holders
        // only on layout. The list is therefore measured and laid out at a fixed 1080x1920 on
        // every call, so its rows reflect the adapter's latest data.
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int listId, int position) {
        // Throws a NullPointerException if the position has no laid-out holder, for example one
        // beyond the 1920-pixel height.
        return list(listId).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int listId, int position) {
        row(listId, position).performClick();
        DeviceHost.settle(300);
    }

    private List<String> texts(int id) {
        return DeviceHost.texts(list(id));
    }

    /** Opens a row's more menu and taps one of its entries. */
    private void rowMenu(int listId, int position, int moreId, int entryId) throws Exception {
        row(listId, position).findViewById(moreId).performClick();
        // Reads the adapter's private "popupWindow" field after the more button has shown it;
        // getDeclaredField looks only in the adapter's own class, not its superclasses.
        Field field = list(listId).getAdapter().getClass().getDeclaredField("popupWindow");
        field.setAccessible(true);
        ((PopupWindow) field.get(list(listId).getAdapter())).getContentView().findViewById(entryId).performClick();
        DeviceHost.settle(300);
    }

    /** Types the text (when given) into the latest dialog and presses its positive button. */
    private static void confirm(String text) {
        // With a null text, the dialog keeps its prefilled text; the save-copy dialog, for
        // example, keeps "Copy of Mix".
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            // Types into the first EditText found under the dialog's decor view.
            EditText input = DeviceHost.find(dialog.getWindow().getDecorView(), EditText.class);
            input.setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceHost.settle(300);
    }

    /** Opens the detail's more menu (a support PopupMenu in its own window) and taps an entry. */
    private void detailMenu(int position) throws Exception {
        // The popup menu opens in its own window, so it is found by reading WindowManagerGlobal's
        // private mViews list and taking the window added last.
        activity.findViewById(R.id.ib_pl_detail_more).performClick();
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> windows = (List<?>) views.get(global);
        ListView menu = DeviceHost.find((View) windows.get(windows.size() - 1), ListView.class);
        // The position serves as both item position and id; in the tests, entry 0 shuffles and
        // entry 1 saves a copy.
        menu.performItemClick(null, position, position);
        DeviceHost.settle(300);
    }

    /** Follows the add button to PlaylistAddSongActivity, as the main screen goes to the background. */
    private ActivityController<PlaylistAddSongActivity> openAdd(int addButton) {
        activity.findViewById(addButton).performClick();
        // Robolectric only records the started intent, so the add screen is built here from that
        // intent while the main screen is paused and stopped, as when it goes to the background.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<PlaylistAddSongActivity> add =
                Robolectric.buildActivity(PlaylistAddSongActivity.class, intent).setup();
        DeviceHost.settle(300);
        return add;
    }

    /** Ticks the given rows and presses Save; once the screen finishes, the main screen comes back. */
    private void save(ActivityController<PlaylistAddSongActivity> add, int... rows) {
        // Rows index the songs alone, in library order: Climb 0, Morning Tide 1, Night Swim 2,
        // Open Sky 3.
        ListView songList = (ListView) add.get().findViewById(R.id.lv_add_song);
        for (int row : rows) {
            songList.performItemClick(null, row, row);
        }
        add.get().findViewById(R.id.ib_add_song_save).performClick();
        // The add screen is torn down and the main screen restarted only when saving finished it.
        // After a refusal such as "Choose at least one song" the screen stays open, so the same
        // controller can be saved again.
        if (add.get().isFinishing()) {
            add.pause().stop().destroy();
            controller.restart().resume();
            DeviceHost.settle(300);
        }
    }

    private static String toast() {
        // Returns the latest toast shown so far, so each caller reads it right after the action
        // that should raise it.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private String playing() {
        // Formats as "Title from Playlist" and appends " (stopped)" when not playing, so a paused
        // player also fails an equality check.
        return DeviceHost.service.getCurrentSong().getTitle() + " from " + DeviceHost.service.getPlaylistTitle()
                + (DeviceHost.service.isPlaying() ? "" : " (stopped)");
    }

    @Test
    public void playlistsTabShowsTheEmptyStateUntilAPlaylistExists() {
        // Page 3 is the Playlists tab and page 4 the Favorites page.
        start(3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_playlist_no_playlist).getVisibility());
        assertEquals(Arrays.asList(), texts(R.id.rv_playlist));

        // Seeded after start, so the tab shows these playlists only after paging away, marking tab
        // 3 dirty and paging back.
        playlist("Favorites", "Climb");
        playlist("Mix", "Morning Tide", "Night Swim");
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        activity.markTabDirty(3);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        DeviceHost.settle(300);
        // Each playlist gives two texts, its name and its count, with "1 song" singular and "2
        // songs" plural.
        assertEquals(Arrays.asList("Favorites", "1 song", "Mix", "2 songs"), texts(R.id.rv_playlist));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_playlist_no_playlist).getVisibility());
    }

    @Test
    public void rowMenuRenamesAndDeletesButRefusesEmptyOrTakenNamesAndFavorites() throws Exception {
        playlist("Favorites", "Climb");
        playlist("Mix", "Morning Tide", "Night Swim");
        playlist("Other");
        start(3);
        // Row 1 is Mix. An empty name is refused first, then the taken name "Other", then "Road"
        // is accepted and keeps its row.
        rowMenu(R.id.rv_playlist, 1, R.id.ib_item_playlist_more, R.id.pw_playlist_rename);
        confirm("");
        assertEquals("Playlist name cannot be empty", toast());
        rowMenu(R.id.rv_playlist, 1, R.id.ib_item_playlist_more, R.id.pw_playlist_rename);
        confirm("Other");
        assertEquals("A playlist with this name already exists", toast());
        rowMenu(R.id.rv_playlist, 1, R.id.ib_item_playlist_more, R.id.pw_playlist_rename);
        confirm("Road");
        assertEquals(Arrays.asList("Favorites", "1 song", "Road", "2 songs", "Other", "0 song"),
                texts(R.id.rv_playlist));

        // Row 0 is Favorites, whose delete is refused; row 2 is Other, whose delete goes through
        // once the dialog is confirmed.
        rowMenu(R.id.rv_playlist, 0, R.id.ib_item_playlist_more, R.id.pw_playlist_delete);
        confirm(null);
        assertEquals("The Favorites playlist cannot be deleted", toast());
        rowMenu(R.id.rv_playlist, 2, R.id.ib_item_playlist_more, R.id.pw_playlist_delete);
        confirm(null);
        assertEquals("Playlist deleted", toast());
        assertEquals(Arrays.asList("Favorites", "1 song", "Road", "2 songs"), texts(R.id.rv_playlist));
        // Checks the store as well as the list, so the deletion is more than a display change.
        assertEquals(2, manager.getAllPlaylists().size());
    }

    @Test
    public void aPlaylistOpensPlaysItsSongThenThePlayerAndGoesBack() {
        playlist("Mix", "Morning Tide", "Night Swim", "Open Sky");
        start(3);
        tap(R.id.rv_playlist, 0);
        assertEquals(Arrays.asList("Mix"), DeviceHost.texts(activity.findViewById(R.id.tv_pl_detail_title)));
        // Each detail row gives title, artist and duration, in that order.
        assertEquals(Arrays.asList("Morning Tide", "Ann Arbor", "00:03", "Night Swim", "Ann Arbor", "00:04",
                "Open Sky", "Ben Cole", "00:05"), texts(R.id.rv_pl_detail));

        // The first tap plays the tapped song with the whole playlist (3 songs) as the queue; a
        // second tap on the playing row opens PlayerActivity instead.
        tap(R.id.rv_pl_detail, 1);
        assertEquals("Night Swim from Mix", playing());
        assertEquals(3, DeviceHost.service.getPlaylist().size());
        assertEquals(View.VISIBLE, row(R.id.rv_pl_detail, 1).findViewById(R.id.iv_item_pl_detail_playing).getVisibility());
        tap(R.id.rv_pl_detail, 1);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.ib_pl_detail_back).performClick();
        DeviceHost.settle(300);
        // After back, the detail view is gone and the playlist rows are shown again.
        assertNull(activity.findViewById(R.id.rv_pl_detail));
        assertEquals(Arrays.asList("Mix", "3 songs"), texts(R.id.rv_playlist));
    }

    @Test
    public void detailMenuShufflesAndSavesACopyUnderAFreeName() throws Exception {
        playlist("Mix", "Morning Tide", "Night Swim");
        start(3);
        tap(R.id.rv_playlist, 0);
        detailMenu(0);
        // Shuffle picks the first song at random, so either of the two is accepted.
        assertTrue(playing(), playing().matches("(Morning Tide|Night Swim) from Mix"));

        detailMenu(1);
        // The copy dialog refuses the existing name "Mix"; confirming the prefilled text saves
        // "Copy of Mix".
        confirm("Mix");
        assertEquals("A playlist with this name already exists", toast());
        detailMenu(1);
        confirm(null);
        assertEquals("Playlist saved", toast());
        assertEquals(Arrays.asList("Mix", "2 songs", "Copy of Mix", "2 songs"), texts(R.id.rv_playlist));
    }

    @Test
    public void addedSongsShowOnReturnReachThePlayingQueueAndRemoveSparesThePlayingOne() throws Exception {
        playlist("Mix", "Climb", "Morning Tide");
        start(3);
        tap(R.id.rv_playlist, 0);
        // Climb plays before songs are added, so the added songs must also extend the queue that
        // is already playing.
        tap(R.id.rv_pl_detail, 0);
        ActivityController<PlaylistAddSongActivity> add = openAdd(R.id.ib_pl_detail_add);
        // The add screen lists the playlist name, then each library song's title and artist,
        // without durations.
        assertEquals(Arrays.asList("Mix", "Climb", "Ann Arbor", "Morning Tide", "Ann Arbor", "Night Swim",
                "Ann Arbor", "Open Sky", "Ben Cole"), DeviceHost.texts(add.get().getWindow().getDecorView()));
        // With no rows ticked, the screen refuses and stays open.
        save(add);
        assertEquals("Choose at least one song", toast());
        // Rows 2 and 3 are Night Swim and Open Sky, which are appended after the existing two.
        save(add, 2, 3);
        assertEquals("Songs added to the playlist", toast());
        assertEquals(Arrays.asList("Climb", "Ann Arbor", "00:02", "Morning Tide", "Ann Arbor", "00:03",
                "Night Swim", "Ann Arbor", "00:04", "Open Sky", "Ben Cole", "00:05"), texts(R.id.rv_pl_detail));
        // Before the fix, the queue was reloaded as an album or artist of that name: empty.
        assertEquals(4, DeviceHost.service.getPlaylist().size());
        DeviceHost.settle(2500); // Climb lasts 2 s
        // When Climb ends, playback moves to the next track of Mix.
        assertEquals("Morning Tide from Mix", playing());

        // Row 1, Morning Tide, is playing, so its removal is refused; row 0, Climb, is removed
        // from both the view and the store.
        rowMenu(R.id.rv_pl_detail, 1, R.id.ib_item_pl_detail_more, R.id.pw_pl_detail_remove);
        assertEquals("Cannot remove the song that is playing", toast());
        rowMenu(R.id.rv_pl_detail, 0, R.id.ib_item_pl_detail_more, R.id.pw_pl_detail_remove);
        assertEquals(Arrays.asList("Morning Tide", "Ann Arbor", "00:03", "Night Swim", "Ann Arbor", "00:04",
                "Open Sky", "Ben Cole", "00:05"), texts(R.id.rv_pl_detail));
        assertEquals(3, manager.countTracks("Mix"));
    }

    @Test
    public void favoritesPageAddsPlaysRemovesAndOpensSettings() throws Exception {
        playlist("Favorites", "Night Swim");
        start(4);
        // The Favorites page has its own add button, and the add screen's first text is the
        // playlist name.
        ActivityController<PlaylistAddSongActivity> add = openAdd(R.id.ib_favorite_add);
        assertEquals("Favorites", DeviceHost.texts(add.get().getWindow().getDecorView()).get(0));
        // Row 3 is Open Sky.
        save(add, 3);
        assertEquals("Added to favorites", toast());
        assertEquals(Arrays.asList("Night Swim", "Ann Arbor", "00:04", "Open Sky", "Ben Cole", "00:05"),
                texts(R.id.rv_favorite));

        tap(R.id.rv_favorite, 1);
        assertEquals("Open Sky from Favorites", playing());
        tap(R.id.rv_favorite, 1);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Favorites rows use the same more-button and remove ids as the playlist detail rows.
        rowMenu(R.id.rv_favorite, 1, R.id.ib_item_pl_detail_more, R.id.pw_pl_detail_remove);
        assertEquals("Cannot remove the song that is playing", toast());
        rowMenu(R.id.rv_favorite, 0, R.id.ib_item_pl_detail_more, R.id.pw_pl_detail_remove);
        assertEquals(Arrays.asList("Open Sky", "Ben Cole", "00:05"), texts(R.id.rv_favorite));

        activity.findViewById(R.id.ib_favorite_settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFavoriteWhoseSongLeftTheLibraryIsDroppedOnceTheLibraryLoads() {
        // This song's path is not among the installed files, so the library never lists it.
        Song gone = new Song(0, "Gone", "Nobody", "", "1000", "/sdcard/Music/Gone.wav");
        manager.createPlaylist("Favorites");
        manager.addTracks(Arrays.asList(song("Climb"), gone), "Favorites");
        // Before the fix, the Favorites page read the library before it had loaded and crashed.
        start(4);
        // Once the library loads, the missing song is dropped from the page and from the stored
        // playlist alike.
        assertEquals(Arrays.asList("Climb", "Ann Arbor", "00:02"), texts(R.id.rv_favorite));
        assertEquals(1, manager.countTracks("Favorites"));
    }
}
