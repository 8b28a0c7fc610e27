/*
 * Robolectric tests for the more menu on song rows: most tests start MainActivity, open a row's
 * popup, pick an entry, answer the AlertDialog that follows, and then check toasts, the files on
 * disk under root, MediaStore rows, PlaylistManager tracks and the song list in AppStore slot 0.
 * The last three tests call FileDeleter and SongLoader directly without starting the activity.
 * fresh runs before each test and sets root, and startApp must run before any helper that reads
 * main. After each click the tests call DeviceHost.settle before they assert.
 */
package com.garmerex.offline.mp3.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.activities.SongToPlaylistActivity;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.storage.FileDeleter;
import com.garmerex.offline.mp3.music.storage.SongLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The more menu of a song row: add to playlist, add to favorites, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class SongMenuTest {
    /**
     * Activity under test, set only by startApp; list, songRows, openMenu and choose dereference
     * it, so a test using them must call startApp first.
     */
    private MainActivity main;
    /**
     * Folder the sample files sit under, laid out as artist/album/file name, which is the layout
     * file() builds.
     */
    private File root;
    private Context app;

    @Before
    public void fresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The first installed file sits three levels below root (artist, album, name), so three
        // getParentFile calls reach it, matching the nesting file() rebuilds.
        root = DeviceHost.install().get(0).getParentFile().getParentFile().getParentFile();
    }

    private void startApp() {
        // setup() drives the activity through create, start and resume, and settle follows so the
        // lists are filled before any row is read.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.settle();
    }

    private RecyclerView list(int id) {
        // Lays the list out before returning it; an unlaid RecyclerView has no view holders, so
        // findViewHolderForAdapterPosition would give null.
        return (RecyclerView) laid(main.findViewById(id));
    }

    private static View laid(View view) {
        // Exact 1080 by 1920 specs force a full measure, and layout at the origin makes the
        // RecyclerView or ListView create its child rows; the same view is returned for chaining.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Row texts of the Songs list; position 0 is its footer row, so songs start at 1. */
    private List<String> songRows() {
        RecyclerView view = list(R.id.rv_song);
        List<String> rows = new ArrayList<>();
        // The adapter count includes the footer at position 0, so four songs give a count of 5 and
        // i runs from 1 to 4; the first text of each row is its title.
        for (int i = 1; i < view.getAdapter().getItemCount(); i++) {
            rows.add(DeviceHost.texts(view.findViewHolderForAdapterPosition(i).itemView).get(0));
        }
        return rows;
    }

    private PopupWindow openMenu(int listId, int position) {
        // Clicks the row's more button, then takes the popup the shadow application saw last,
        // which is the one this click opened.
        list(listId).findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.ib_item_song_more).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void choose(int listId, int position, int entry) {
        // Opens the popup and clicks one entry by id; the 300 settle lets the entry's dialog,
        // toast or started activity appear before the caller checks it.
        openMenu(listId, position).getContentView().findViewById(entry).performClick();
        DeviceHost.settle(300);
    }

    private static AlertDialog dialog() {
        // The cast assumes the latest dialog is an AlertDialog; any other dialog type would throw
        // here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private static void answer(String text) {
        AlertDialog dialog = dialog();
        field(dialog.getWindow().getDecorView()).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        DeviceHost.settle(300);
    }

    /**
     * Depth-first search that returns the first EditText found and null when there is none; for a
     * view that is not a ViewGroup the loop condition fails at once.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private File file(String artist, String album, String name) {
        return new File(new File(new File(root, artist), album), name);
    }

    /** The media store's path for the title, or null when no row has it. */
    private String mediaPath(String title) {
        // Matches on the exact title and returns the DATA column, the file path, of the first row;
        // try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.TITLE + " = ?",
                new String[]{title}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private List<String> tracks(String playlist) {
        List<String> result = new ArrayList<>();
        for (Song song : PlaylistManager.getInstance(app).getTracks(playlist)) {
            // Joins title and path into one string so a single list comparison checks both, e.g.
            // "Climb @ <root>/Ann Arbor/Red Hill/Climb.wav".
            result.add(song.getTitle() + " @ " + song.getPath());
        }
        return result;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> result = new ArrayList<>();
        for (Song song : songs) {
            result.add(song.getTitle());
        }
        return result;
    }

    @Test
    public void addToPlaylistTicksPlaylistsAndSavesTheSongInThem() {
        startApp();
        choose(R.id.rv_song, 1, R.id.pw_song_add_playlist);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The menu entry starts SongToPlaylistActivity, so the captured intent is replayed into a
        // fresh instance built by hand.
        SongToPlaylistActivity screen = Robolectric.buildActivity(SongToPlaylistActivity.class, intent).setup().get();
        DeviceHost.settle(300);
        // The chosen song's title, the New playlist button and the empty-list text, in view order.
        assertEquals(Arrays.asList("Climb", "New playlist", "No playlists"),
                DeviceHost.texts(screen.getWindow().getDecorView()));

        View newPlaylist = screen.findViewById(R.id.btn_song_to_pl_add_playlist);
        newPlaylist.performClick();
        // An empty name is refused; of Road, Home, Road the third is refused as a duplicate, which
        // leaves two playlists.
        answer("");
        assertEquals("Playlist name cannot be empty", toast());
        for (String name : new String[]{"Road", "Home", "Road"}) {
            newPlaylist.performClick();
            answer(name);
        }
        assertEquals("A playlist with this name already exists", toast());
        assertEquals(2, PlaylistManager.getInstance(app).getAllPlaylists().size());

        View save = screen.findViewById(R.id.ib_song_to_pl_save);
        save.performClick();
        // Saving with nothing ticked shows a toast and keeps the screen open.
        assertEquals("Choose at least one playlist", toast());
        assertFalse(screen.isFinishing());

        ListView playlists = (ListView) laid(screen.findViewById(R.id.lv_song_to_pl_data));
        // Row 1 is Home, because the list shows Road then Home; after the click only that row's
        // tick is visible.
        playlists.performItemClick(playlists.getChildAt(1), 1, 1);
        laid(playlists);
        assertEquals(Arrays.asList("Climb", "New playlist", "Road", "Home"),
                DeviceHost.texts(screen.getWindow().getDecorView()));
        assertEquals(View.INVISIBLE, playlists.getChildAt(0).findViewById(R.id.iv_item_song_to_pl_chosen).getVisibility());
        assertEquals(View.VISIBLE, playlists.getChildAt(1).findViewById(R.id.iv_item_song_to_pl_chosen).getVisibility());

        save.performClick();
        assertEquals("Songs added to the playlist", toast());
        assertTrue(screen.isFinishing());
        // Only the ticked playlist gets the song; Road stays empty.
        assertEquals(Arrays.asList("Climb @ " + file("Ann Arbor", "Red Hill", "Climb.wav")), tracks("Home"));
        assertEquals(0, tracks("Road").size());

        // Opened again in a new process, before the library has loaded: the passed song is shown.
        DeviceHost.newProcess();
        // The same intent is reused after DeviceHost.newProcess, so the title below has to come
        // from what the intent carries.
        screen = Robolectric.buildActivity(SongToPlaylistActivity.class, intent).setup().get();
        assertEquals("Climb", ((TextView) screen.findViewById(R.id.tv_song_to_pl_selected)).getText().toString());
    }

    @Test
    public void addToFavoritesCreatesFavoritesOnceAndAddsTheSong() {
        startApp();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Page 4 is shown once before Favorites exists, so the last check covers a list that was
        // already on screen before songs were added.
        pager.setCurrentItem(4);
        DeviceHost.settle(1000);
        pager.setCurrentItem(0);
        DeviceHost.settle(1000);
        assertNull(PlaylistManager.getInstance(app).getPlaylist("Favorites"));
        // Row 2 is Morning Tide and row 1 is Climb; the playlist keeps the order they were added
        // in, and the second add reuses the playlist instead of creating another.
        choose(R.id.rv_song, 2, R.id.pw_song_add_favorite);
        assertEquals("Added to favorites", toast());
        choose(R.id.rv_song, 1, R.id.pw_song_add_favorite);

        assertEquals(1, PlaylistManager.getInstance(app).getAllPlaylists().size());
        assertEquals(Arrays.asList("Morning Tide @ " + file("Ann Arbor", "Blue Lake", "Morning Tide.wav"),
                "Climb @ " + file("Ann Arbor", "Red Hill", "Climb.wav")), tracks("Favorites"));
        pager.setCurrentItem(4);
        DeviceHost.settle(1000);
        // Each favorite row shows title, artist and duration.
        assertEquals(Arrays.asList("Morning Tide", "Ann Arbor", "00:03", "Climb", "Ann Arbor", "00:02"),
                DeviceHost.texts(list(R.id.rv_favorite)));
    }

    @Test
    public void renameChangesTheFileTheListsTheMediaStoreAndThePlaylists() {
        startApp();
        // Climb is put in Favorites first, so the rename must also rewrite that playlist entry.
        choose(R.id.rv_song, 1, R.id.pw_song_add_favorite);
        choose(R.id.rv_song, 1, R.id.pw_song_rename);
        // The rename dialog opens filled with the current title.
        assertEquals("Climb", field(dialog().getWindow().getDecorView()).getText().toString());
        answer("Ascent");
        DeviceHost.settle();

        assertEquals("Song renamed", toast());
        // The new file keeps the .wav extension and stays in the same album folder.
        File renamed = file("Ann Arbor", "Red Hill", "Ascent.wav");
        assertTrue(renamed.exists());
        assertFalse(file("Ann Arbor", "Red Hill", "Climb.wav").exists());
        // The list is sorted again after the rename, so Ascent moves to the top.
        assertEquals(Arrays.asList("Ascent", "Morning Tide", "Night Swim", "Open Sky"), songRows());
        assertEquals(renamed.getPath(), mediaPath("Ascent"));
        assertNull(mediaPath("Climb"));
        assertEquals(Arrays.asList("Ascent @ " + renamed), tracks("Favorites"));
        // AppStore slot 0 holds the loaded song list and must match the rows.
        assertEquals(Arrays.asList("Ascent", "Morning Tide", "Night Swim", "Open Sky"),
                titles((List<Song>) AppStore.getInstance().get(0)));
    }

    @Test
    public void renameRefusesEmptyInvalidAndTakenNames() throws Exception {
        startApp();
        choose(R.id.rv_song, 1, R.id.pw_song_rename);
        answer("");
        assertEquals("Song name cannot be empty", toast());
        // Each of the nine characters is tried alone; ShadowToast.reset clears the last toast so a
        // stale message cannot satisfy the assert.
        for (char invalid : "?:\"*|/\\<>".toCharArray()) {
            ShadowToast.reset();
            choose(R.id.rv_song, 1, R.id.pw_song_rename);
            answer("Up" + invalid + "hill");
            assertEquals("Song name contains characters that are not allowed", toast());
        }
        choose(R.id.rv_song, 1, R.id.pw_song_rename);
        // Open Sky is already the title of another song.
        answer("Open Sky");
        assertEquals("A song with this name already exists", toast());

        // None of the refused names touched the file or the list.
        assertTrue(file("Ann Arbor", "Red Hill", "Climb.wav").exists());
        assertEquals(Arrays.asList("Climb", "Morning Tide", "Night Swim", "Open Sky"), songRows());

        // A name that only a file outside the filtered list has: that file is not replaced.
        File tide = file("Ann Arbor", "Blue Lake", "Morning Tide.wav");
        byte[] tideBytes = Files.readAllBytes(tide.toPath());
        main.findViewById(R.id.ib_song_search).performClick();
        ((TextView) main.findViewById(R.id.actv_song_search_track)).setText("night");
        DeviceHost.settle(300);
        choose(R.id.rv_song, 1, R.id.pw_song_rename);
        answer("Morning Tide");
        // The name collides on disk with a file that is not in the filtered list, so the rename
        // fails and both files keep their bytes.
        assertEquals("Could not rename the song", toast());
        assertArrayEquals(tideBytes, Files.readAllBytes(tide.toPath()));
        assertTrue(file("Ann Arbor", "Blue Lake", "Night Swim.wav").exists());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndTheSong() {
        startApp();
        choose(R.id.rv_song, 1, R.id.pw_song_delete);
        // The confirm dialog shows its message and both buttons; No leaves the file in place.
        assertEquals(Arrays.asList("Delete this song?", "No", "Yes"), DeviceHost.texts(dialog().getWindow().getDecorView()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file("Ann Arbor", "Red Hill", "Climb.wav").exists());

        choose(R.id.rv_song, 1, R.id.pw_song_delete);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        DeviceHost.settle();
        assertEquals("Song deleted", toast());
        assertFalse(file("Ann Arbor", "Red Hill", "Climb.wav").exists());
        assertNull(mediaPath("Climb"));
        assertEquals(Arrays.asList("Morning Tide", "Night Swim", "Open Sky"), songRows());
        assertEquals(Arrays.asList("Morning Tide", "Night Swim", "Open Sky"),
                titles((List<Song>) AppStore.getInstance().get(0)));
    }

    @Test
    public void thePlayingSongIsNeitherRenamedNorDeleted() {
        startApp();
        // Clicking row 1 starts Climb playing.
        list(R.id.rv_song).findViewHolderForAdapterPosition(1).itemView.performClick();
        DeviceHost.settle(1000);
        assertTrue(DeviceHost.service.isPlaying());
        // The dialog captured here lets the assert below show that neither menu entry opened a new
        // dialog.
        AlertDialog before = dialog();

        choose(R.id.rv_song, 1, R.id.pw_song_rename);
        assertEquals("Cannot rename the song that is playing", toast());
        choose(R.id.rv_song, 1, R.id.pw_song_delete);
        assertEquals("Cannot delete the song that is playing", toast());
        assertSame(before, dialog());
        assertTrue(file("Ann Arbor", "Red Hill", "Climb.wav").exists());
    }

    @Test
    public void albumDetailListHasTheSameMenu() {
        startApp();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        DeviceHost.settle(1000);
        list(R.id.rv_album).findViewHolderForAdapterPosition(0).itemView.performClick();
        DeviceHost.settle(1000);
        list(R.id.rv_album_detail).findViewHolderForAdapterPosition(0).itemView.performClick();
        DeviceHost.settle(1000);
        assertEquals("Morning Tide", DeviceHost.service.getCurrentSong().getTitle());

        PopupWindow menu = openMenu(R.id.rv_album_detail, 0);
        assertTrue(menu.isShowing());
        // The open popup is held in AppStore slot 4 while it shows, and the slot is cleared once
        // an entry is picked.
        assertSame(menu, AppStore.getInstance().get(4));
        menu.getContentView().findViewById(R.id.pw_song_rename).performClick();
        DeviceHost.settle(300);
        assertEquals("Cannot rename the song that is playing", toast());
        assertNull(AppStore.getInstance().get(4));

        // Row 1 of the detail list is Night Swim, which is not playing, so it can be deleted; only
        // Morning Tide stays.
        choose(R.id.rv_album_detail, 1, R.id.pw_song_delete);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        DeviceHost.settle(1000);
        assertFalse(file("Ann Arbor", "Blue Lake", "Night Swim.wav").exists());
        assertEquals(Arrays.asList("Morning Tide", "Ann Arbor", "00:03"), DeviceHost.texts(list(R.id.rv_album_detail)));
    }

    @Test
    public void fileDeleterRenamesInPlaceKeepingTheExtensionAndReportsFailures() throws Exception {
        File wav = file("Ben Cole", "Green Field", "Open Sky.wav");
        Song song = new Song(1, "Open Sky", "Ben Cole", "Green Field", "5000", wav.getPath());
        // A successful rename keeps the .wav extension and updates the title and path of the same
        // Song object.
        assertTrue(FileDeleter.renameSong(app, song, "Dawn"));
        File renamed = file("Ben Cole", "Green Field", "Dawn.wav");
        assertTrue(renamed.exists());
        assertEquals("Dawn", song.getTitle());
        assertEquals(renamed.getPath(), song.getPath());

        File bare = file("Ben Cole", "Green Field", "noext");
        assertTrue(bare.createNewFile());
        Song plain = new Song(2, "noext", "Ben Cole", "Green Field", "0", bare.getPath());
        // A file with no extension is renamed to the bare new name.
        assertTrue(FileDeleter.renameSong(app, plain, "still"));
        assertTrue(file("Ben Cole", "Green Field", "still").exists());

        Song missing = new Song(3, "Gone", "Ben Cole", "Green Field", "0", wav.getPath());
        // The wav path no longer exists after the first rename, so this rename fails and leaves
        // the Song unchanged.
        assertFalse(FileDeleter.renameSong(app, missing, "Other"));
        assertEquals("Gone", missing.getTitle());
        assertEquals(wav.getPath(), missing.getPath());

        assertTrue(FileDeleter.deleteSong(app, song));
        assertFalse(renamed.exists());
        // The second delete returns false because the file is already gone.
        assertFalse(FileDeleter.deleteSong(app, song));
    }

    @Test
    public void updateRenamedSongChangesOnlyTheSongOfThatTitleAndArtist() {
        Song mine = new Song(1, "Climb", "Ann Arbor", "Red Hill", "2000", "/old/Climb.wav");
        Song namesake = new Song(2, "Climb", "Ben Cole", "Green Field", "2000", "/other/Climb.wav");
        AppStore.getInstance().put(0, new ArrayList<>(Arrays.asList(mine, namesake)));
        PlaylistManager playlists = PlaylistManager.getInstance(app);
        for (String name : new String[]{"Road", "Home"}) {
            playlists.createPlaylist(name);
            playlists.addTracks(Arrays.asList(mine, namesake), name);
        }

        Song renamed = new Song(1, "Ascent", "Ann Arbor", "Red Hill", "2000", "/old/Ascent.wav");
        // The old title and artist pick out which song to change: mine matches both, while
        // namesake has the same title but a different artist.
        SongLoader.updateRenamedSong(app, "Climb", "Ann Arbor", renamed);

        // The Song object held in AppStore is changed in place, not replaced.
        assertEquals("Ascent", mine.getTitle());
        assertEquals("/old/Ascent.wav", mine.getPath());
        assertEquals("Climb", namesake.getTitle());
        for (String name : new String[]{"Road", "Home"}) {
            assertEquals(Arrays.asList("Ascent @ /old/Ascent.wav", "Climb @ /other/Climb.wav"), tracks(name));
        }
        // The media store now lists the new title at the new path, and the old title is gone.
        assertEquals("/old/Ascent.wav", mediaPath("Ascent"));
        assertNull(mediaPath("Climb"));
    }

    @Test
    public void removalsTakeOnlyTheMatchingSongAndMediaRow() {
        Song climb = new Song(1, "Climb", "Ann Arbor", "Red Hill", "2000", "/a/Climb.wav");
        List<Song> songs = new ArrayList<>(Arrays.asList(climb,
                new Song(2, "Climb", "Ben Cole", "Red Hill", "2000", "/a/Climb.wav"),
                new Song(3, "Climb", "Ann Arbor", "Red Hill", "2000", "/b/Climb.wav"),
                new Song(4, "Climb", "Ann Arbor", "Red Hill", "2000", "/a/Climb.wav")));
        // Matching goes by artist and path and not by id or title: ids 1 and 4 (Ann Arbor, /a) go,
        // while Ben Cole at /a and Ann Arbor at /b stay, so four become two.
        SongLoader.removeSong(climb, songs);
        assertEquals(2, songs.size());
        assertEquals("Ben Cole", songs.get(0).getArtist());
        assertEquals("/b/Climb.wav", songs.get(1).getPath());

        // Removal goes by file path, so only Climb's row goes and Open Sky's row stays.
        SongLoader.removeFromMediaStore(app, file("Ann Arbor", "Red Hill", "Climb.wav").getPath());
        assertNull(mediaPath("Climb"));
        assertEquals(file("Ben Cole", "Green Field", "Open Sky.wav").getPath(), mediaPath("Open Sky"));
    }
}
