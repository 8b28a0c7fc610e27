/*
 * Checks which song MusicServiceLocal moves to under each repeat mode and shuffle setting, using
 * four songs built from the files DeviceHost installs. after() sets the current song, runs one
 * rule (next, previous or after completion) and returns the title the service now holds. One test
 * lets a real song end to see the move that completion makes. The rest call the rules directly and
 * check the resulting player state and, at the ends of the list, the toast text.
 */
package com.garmerex.offline.mp3.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garmerex.offline.mp3.music.DeviceHost;
import com.garmerex.offline.mp3.music.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Which song the player service takes next, before and after the ends of its list. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceLocalRulesTest {
    private MusicServiceLocal service;
    /** Climb (2 s), Morning Tide, Night Swim, Open Sky. */
    private final List<Song> songs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        List<File> files = DeviceHost.install();
        // Sorting by file name fixes the order the titles are asserted in.
        files.sort(Comparator.comparing(File::getName));
        for (File file : files) {
            String title = file.getName().replace(".wav", "");
            // Title is the file name without ".wav", artist is the grandparent folder, album is
            // the parent folder, and duration is "0". The id is the index in the list.
            songs.add(new Song(songs.size(), title, file.getParentFile().getParentFile().getName(),
                    file.getParentFile().getName(), "0", file.getPath()));
        }
        service = DeviceHost.service;
        service.setPlaylist(songs);
    }

    private String after(int current, Runnable rule) {
        service.setCurrentSong(songs.get(current));
        rule.run();
        return service.getCurrentSong().getTitle();
    }

    @Test
    public void inOrderNextAndPreviousStopAtTheEndsUnlessRepeatAll() {
        service.setRepeatMode(RepeatMode.REPEAT_NONE);
        // A move to another song leaves the player PREPARING it.
        assertEquals("Night Swim", after(1, service::playNext));
        assertEquals(PlayerState.PREPARING, service.getPlayerState());
        assertEquals("Morning Tide", after(2, service::playPrevious));
        // At the last song, next stays put and shows a toast. At the first song, previous does the
        // same.
        assertEquals("Open Sky", after(3, service::playNext));
        assertEquals("This is the last song", ShadowToast.getTextOfLatestToast());
        assertEquals("Climb", after(0, service::playPrevious));
        assertEquals("This is the first song", ShadowToast.getTextOfLatestToast());

        service.setRepeatMode(RepeatMode.REPEAT_ALL);
        // REPEAT_ALL wraps around: next from index 3 gives index 0, and previous from index 0
        // gives index 3.
        assertEquals("Climb", after(3, service::playNext));
        assertEquals("Open Sky", after(0, service::playPrevious));
    }

    @Test
    public void endOfSongFollowsTheRepeatMode() {
        // With no repeat mode set, "Climb" is 2 s long, so after 2500 ms it has ended and playback
        // has gone on to "Morning Tide".
        assertNull(service.getRepeatMode());
        service.setCurrentSong(songs.get(0));
        service.play();
        DeviceHost.settle(2500);
        assertEquals("Morning Tide", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());

        service.stop();
        // After stop(), completion at the last song with no mode set stays on "Open Sky" and
        // leaves the player STOPPED.
        assertEquals("Open Sky", after(3, service::playAfterCompletion));
        assertEquals(PlayerState.STOPPED, service.getPlayerState());

        service.setRepeatMode(RepeatMode.REPEAT_CURRENT);
        // REPEAT_CURRENT prepares the same song again, and REPEAT_ALL wraps from the last song to
        // the first.
        assertEquals("Night Swim", after(2, service::playAfterCompletion));
        assertEquals(PlayerState.PREPARING, service.getPlayerState());
        service.setRepeatMode(RepeatMode.REPEAT_ALL);
        assertEquals("Climb", after(3, service::playAfterCompletion));
        assertEquals(PlayerState.PREPARING, service.getPlayerState());
    }

    @Test
    public void shuffleTakesAnotherSongUnlessRepeatCurrentAtTheEndOfOne() {
        service.setShuffle(true);
        service.setRepeatMode(RepeatMode.REPEAT_NONE);
        for (Runnable rule : new Runnable[]{service::playNext, service::playPrevious,
                service::playAfterCompletion}) {
            // With shuffle on, each of the three rules, started from "Open Sky", lands on a
            // different song from the list.
            String title = after(3, rule);
            assertNotEquals("Open Sky", title);
            assertTrue(songs.contains(service.getCurrentSong()));
        }
        service.setRepeatMode(RepeatMode.REPEAT_CURRENT);
        // REPEAT_CURRENT still wins over shuffle when a song ends.
        assertEquals("Open Sky", after(3, service::playAfterCompletion));
        assertEquals(PlayerState.PREPARING, service.getPlayerState());

        // A one-song list without the current song leaves no other song to take.
        service.setRepeatMode(RepeatMode.REPEAT_NONE);
        service.setPlaylist(songs.subList(0, 1));
        // Shuffle is still on from the start of this test.
        assertEquals("Open Sky", after(3, service::playPrevious));
        assertEquals("Open Sky", after(3, service::playAfterCompletion));
    }
}
