package com.garmerex.offline.mp3.music.storage;

import android.content.Context;

import com.garmerex.offline.mp3.music.model.Song;

import java.io.File;

/**
 * File operations on a song's audio file. The media store and the shared song list are updated
 * by the callers.
 */
public class FileDeleter {

    /**
     * Delete the song's file
     *
     * @param context Context
     * @param song    Song to delete
     * @return true if the file was deleted
     */
    public static boolean deleteSong(Context context, Song song) {
        // File.delete reports failure by returning false, not by throwing, for example when the
        // file is already gone.
        return new File(song.getPath()).delete();
    }

    /**
     * Rename the song's file in its folder, keeping its extension. A file of the new name is never
     * replaced. Only when the file was renamed are the song's title and path changed.
     *
     * @param context Context
     * @param song    Song to rename
     * @param newName New name without extension
     * @return true if the file was renamed
     */
    public static boolean renameSong(Context context, Song song, String newName) {
        File file = new File(song.getPath());
        String fileName = file.getName();
        // The extension is the text from the last dot, for example ".mp3"; a name without a dot
        // has none.
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot) : "";
        // Example: "/music/Old.mp3" renamed to "New" gives "/music/New.mp3".
        File renamed = new File(file.getParentFile(), newName + extension);

        // The existence check comes first, so another file is never taken over. When renameTo
        // fails, the song keeps its old title and path.
        if (renamed.exists() || !file.renameTo(renamed)) {
            return false;
        }
        song.setTitle(newName);
        song.setPath(renamed.getPath());
        return true;
    }
}
