/*
 * Checks PlaylistManager against its database, starting each test from no playlists. The tests
 * cover creating and looking up playlists, keeping "Favorites" out of the user list, and adding
 * tracks so that every column, album art included, reads back. They also cover counting tracks per
 * playlist name, copying, renaming, deleting, and removing tracks by title. The helpers turn
 * results into names or "title/artist" strings so lists compare by value.
 */
package com.garmerex.offline.mp3.music.playlist2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garmerex.offline.mp3.music.model.Playlist;
import com.garmerex.offline.mp3.music.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garmerex.offline.mp3.music.DeviceHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist rules the Playlists tab, the detail and Favorites rest on, in their database. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private PlaylistManager manager;

    @Before
    public void freshDatabase() throws Exception {
        // newProcess runs before getInstance, so the manager used here comes after the reset. The
        // first assertions expect an empty playlist list.
        DeviceHost.newProcess();
        manager = PlaylistManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Song song(String title, String artist) {
        // Builds a song with id 0, an empty album, duration "3000" and a path from artist and
        // title, e.g. "/music/Ann/Climb.mp3".
        return new Song(0, title, artist, "", "3000", "/music/" + artist + "/" + title + ".mp3");
    }

    private static List<String> names(List<Playlist> playlists) {
        List<String> names = new ArrayList<>();
        for (Playlist playlist : playlists) {
            names.add(playlist.getName());
        }
        return names;
    }

    private List<String> tracks(String playlist) {
        List<String> tracks = new ArrayList<>();
        for (Song song : manager.getTracks(playlist)) {
            tracks.add(song.getTitle() + "/" + song.getArtist());
        }
        return tracks;
    }

    @Test
    public void createdPlaylistsAreListedAndFavoritesIsLeftOutOfTheUserOnes() {
        assertEquals(Arrays.asList(), names(manager.getAllPlaylists()));
        manager.createPlaylist("Favorites");
        manager.createPlaylist("Mix");
        assertEquals(Arrays.asList("Favorites", "Mix"), names(manager.getAllPlaylists()));
        assertEquals(Arrays.asList("Mix"), names(manager.getUserPlaylists()));
        assertEquals("Mix", manager.getPlaylist("Mix").getName());
        // Name lookup is case-sensitive: "mix" finds nothing next to "Mix".
        assertNull(manager.getPlaylist("mix"));
    }

    @Test
    public void addedTracksReadBackWithEveryColumnAndAreCountedPerPlaylist() {
        Song withArt = song("Climb", "Ann");
        withArt.setAlbumArt(new byte[]{1, 2, 3});
        // Tracks go in under a playlist name with no createPlaylist call first. Counts are kept
        // per name, and an unknown name counts 0.
        manager.addTracks(Arrays.asList(withArt, song("Open Sky", "Ben")), "Mix");
        manager.addTracks(Arrays.asList(song("Open Sky", "Ben")), "Other");

        List<Song> read = manager.getTracks("Mix");
        assertEquals(Arrays.asList("Climb", "Ann", "3000", "/music/Ann/Climb.mp3"), Arrays.asList(
                read.get(0).getTitle(), read.get(0).getArtist(), read.get(0).getDuration(), read.get(0).getPath()));
        // The art bytes come back equal. A song saved without art reads back as null, not as an
        // empty array.
        assertArrayEquals(new byte[]{1, 2, 3}, read.get(0).getAlbumArt());
        assertNull(read.get(1).getAlbumArt());
        assertEquals(2, manager.countTracks("Mix"));
        assertEquals(1, manager.countTracks("Other"));
        assertEquals(0, manager.countTracks("None"));
    }

    @Test
    public void copyAndRenameCarryTheTracksAndDeleteTakesThemAlong() {
        manager.createPlaylist("Mix");
        manager.addTracks(Arrays.asList(song("Climb", "Ann"), song("Open Sky", "Ben")), "Mix");

        // The copy gets its own tracks. The rename moves Mix's tracks to Road, so Mix counts 0
        // afterwards.
        manager.copyPlaylist("Mix", "Copy");
        manager.renamePlaylist("Mix", "Road");
        assertEquals(Arrays.asList("Copy", "Road"), names(manager.getAllPlaylists()));
        assertEquals(Arrays.asList("Climb/Ann", "Open Sky/Ben"), tracks("Road"));
        assertEquals(tracks("Road"), tracks("Copy"));
        assertEquals(0, manager.countTracks("Mix"));
        // Renaming to the same name leaves the list and the tracks as they were.
        manager.renamePlaylist("Road", "Road");
        assertEquals(Arrays.asList("Copy", "Road"), names(manager.getAllPlaylists()));
        assertEquals(2, manager.countTracks("Road"));

        // Deleting a playlist also drops its tracks, while the copy keeps its own two.
        manager.deletePlaylist("Road");
        assertEquals(Arrays.asList("Copy"), names(manager.getAllPlaylists()));
        assertEquals(0, manager.countTracks("Road"));
        assertEquals(2, manager.countTracks("Copy"));
    }

    @Test
    public void removingATrackTakesEveryTrackOfThatTitleFromThatPlaylistOnly() {
        manager.addTracks(Arrays.asList(song("Climb", "Ann"), song("Climb", "Ben"), song("Open Sky", "Ben")), "Mix");
        manager.addTracks(Arrays.asList(song("Climb", "Ann")), "Favorites");

        // Removal is by title alone: both "Climb" tracks leave Mix whatever their artist, and the
        // one in Favorites stays.
        manager.deleteTrack("Climb", "Mix");
        assertEquals(Arrays.asList("Open Sky/Ben"), tracks("Mix"));
        assertEquals(Arrays.asList("Climb/Ann"), tracks("Favorites"));
    }
}
