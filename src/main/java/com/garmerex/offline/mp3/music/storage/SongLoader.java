package com.garmerex.offline.mp3.music.storage;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.model.Playlist;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Song lists taken from the shared store, and the changes that keep the store, the media store
 * and the playlists in step after a song is renamed or deleted.
 */
public class SongLoader {

    /**
     * Load the songs of a source
     *
     * @param context Context
     * @param title   Album or artist title; "" for the Songs tab
     * @return For "" the song queue, or all songs when there is no queue yet; otherwise the songs
     * whose album or artist equals the title. Null when no songs were loaded.
     */
    public static List<Song> loadPlaylistSongs(Context context, String title) {
        // Whatever is stored under 0 must be a List<Song>; the cast is unchecked.
        List<Song> songs = (List<Song>) AppStore.getInstance().get(0);
        // The title must not be null.
        if (title.isEmpty()) {
            List<Song> queue = (List<Song>) AppStore.getInstance().get(3);
            if (queue != null) {
                // The stored queue itself is returned, not a copy, so changing the result changes
                // the queue.
                return queue;
            }
            return songs;
        }
        // No library has been stored yet.
        if (songs == null) {
            return null;
        }

        List<Song> result = new ArrayList<>();
        for (Song song : songs) {
            // A song matches on album or artist. A title that names both an album and an artist
            // gives the songs of both.
            if (title.equals(song.getAlbum()) || title.equals(song.getArtist())) {
                result.add(song);
            }
        }
        return result;
    }

    /**
     * Get the songs of the library whose album equals the title, in library order.
     */
    public static List<Song> getSongsByAlbum(String albumTitle) {
        // Unlike loadPlaylistSongs, this throws NullPointerException when no library is stored
        // under 0.
        List<Song> songs = (List<Song>) AppStore.getInstance().get(0);
        List<Song> result = new ArrayList<>();
        for (Song song : songs) {
            if (albumTitle.equals(song.getAlbum())) {
                result.add(song);
            }
        }
        return result;
    }

    /**
     * Get the songs of the library whose artist equals the name, in library order.
     */
    public static List<Song> getSongsByArtist(String artistName) {
        List<Song> songs = (List<Song>) AppStore.getInstance().get(0);
        List<Song> result = new ArrayList<>();
        for (Song song : songs) {
            if (artistName.equals(song.getArtist())) {
                result.add(song);
            }
        }
        return result;
    }

    /**
     * Remove every entry of the list with the song's title, artist and path.
     *
     * @param song Song to remove
     * @param list List to remove it from
     */
    public static void removeSong(Song song, List<Song> list) {
        // The iterator's remove lets the list shrink while it is walked; list.remove inside a
        // for-each would throw ConcurrentModificationException. An entry with a null title, artist
        // or path throws NullPointerException.
        Iterator<Song> iterator = list.iterator();
        while (iterator.hasNext()) {
            Song item = iterator.next();
            if (item.getTitle().equals(song.getTitle())
                    && item.getArtist().equals(song.getArtist())
                    && item.getPath().equals(song.getPath())) {
                iterator.remove();
            }
        }
    }

    /**
     * Delete the media store row of this file, so another song of the same title keeps its row.
     */
    public static void removeFromMediaStore(Context context, String path) {
        // Matching by path alone leaves the rows of other files with the same title or artist
        // alone.
        String where = MediaStore.Audio.Media.DATA + " = ?";
        String[] args = {path};
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, args);
    }

    /**
     * Check whether a song is the one now playing
     *
     * @param title    Song title
     * @param artist   Song artist
     * @param path     Song path
     * @param playlist Playlist the song is shown in; "" when it is not shown in a playlist
     * @param tab      Tab the song is shown in
     * @return true if the current song matches the title, artist and path and is playing rather
     * than paused, from whichever tab it was started (its file is in use); where a playlist is
     * given, only if it was started from that tab and that playlist
     */
    public static boolean isPlaying(String title, String artist, String path, String playlist, int tab) {
        MediaItemFactory current = (MediaItemFactory) AppStore.getInstance().get(2);
        // Keys 1 and 2 must both be set. A missing tab unboxes null and throws
        // NullPointerException.
        int currentTab = (Integer) AppStore.getInstance().get(1);

        // && binds tighter than ||. With playlist "" the tab and playlist are not compared;
        // otherwise both must match. Example: current tab 3 playing "Mix" matches ("Mix", 3) but
        // not ("Other", 3).
        return (playlist.isEmpty() || currentTab == tab && playlist.equals(current.getPlaylistName()))
                && title.equals(current.getTitle())
                && artist.equals(current.getArtist())
                && path.equals(current.getPath())
                && current.isPlaying();
    }

    /**
     * Carry a rename over to the library list, the media store and every playlist. The entries are
     * found by the old title and artist and take the song's title and path.
     *
     * @param context   Context
     * @param oldTitle  Title before the rename
     * @param oldArtist Artist of the song
     * @param song      Song holding the new title and path
     */
    public static void updateRenamedSong(Context context, String oldTitle, String oldArtist, Song song) {
        List<Song> songs = (List<Song>) AppStore.getInstance().get(0);
        // Every library song with the old title and artist takes the new title and path, not only
        // the renamed file.
        for (Song item : songs) {
            if (item.getTitle().equals(oldTitle) && item.getArtist().equals(oldArtist)) {
                item.setTitle(song.getTitle());
                item.setPath(song.getPath());
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        // The media store rows are matched the same way, by title and artist, not by path.
        String where = MediaStore.Audio.Media.TITLE + " = ? AND " + MediaStore.Audio.Media.ARTIST + " = ?";
        String[] args = {oldTitle, oldArtist};
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, where, args);

        PlaylistManager playlistManager = PlaylistManager.getInstance(context);
        // updateTrack is called once for each playlist, by name.
        for (Playlist playlist : playlistManager.getAllPlaylists()) {
            playlistManager.updateTrack(oldTitle, oldArtist, song.getTitle(), song.getPath(), playlist.getName());
        }
    }
}
