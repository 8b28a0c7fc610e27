package com.garmerex.offline.mp3.music.playlist2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the playlist database. PlaylistManager reads toh_pl_track by column position, so the
 * column order below must stay: title, artist, duration, path, is_local, art, playlist name.
 */
public class PlaylistDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "toh_playlist.db";
    /**
     * Raising this runs onUpgrade, which drops every stored playlist and track.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Playlists are kept by name only. Tracks refer to them through playlist_name, with no key or
     * constraint linking the two.
     */
    private static final String SQL_CREATE_PLAYLIST = "CREATE TABLE toh_playlist (playlist_name TEXT)";
    private static final String SQL_CREATE_TRACK = "CREATE TABLE toh_pl_track ("
            + "track_title TEXT, "
            + "track_artist TEXT, "
            + "track_duration TEXT, "
            + "track_path TEXT, "
            + "is_local INTEGER, "
            + "track_art_local BLOB, "
            + "playlist_name TEXT)";

    public PlaylistDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_PLAYLIST);
        db.execSQL(SQL_CREATE_TRACK);
    }

    /**
     * There is only version 1, so an upgrade starts both tables afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No rows are carried over into the new tables.
        db.execSQL("DROP TABLE IF EXISTS toh_pl_track");
        db.execSQL("DROP TABLE IF EXISTS toh_playlist");
        onCreate(db);
    }
}
