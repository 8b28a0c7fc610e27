// Stand-in for the device's media database, which a run under Robolectric does not have: a
// provider for the `media` authority over an in-memory SQLite table of audio rows. It is not in
// the manifest; a test registers it with Robolectric.setupContentProvider(MediaStoreProvider.class,
// "media") and fills it through insert.
package com.garmerex.offline.mp3.music.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Serves content://media/&lt;volume&gt;/audio/media and its rows content://media/&lt;volume&gt;/audio/media/&lt;id&gt;.
 * All volumes (external, external_primary, internal) share one table, as the app only ever
 * reaches one volume's rows by path. Projection, selection, arguments and sort order go to SQLite
 * as given; a row URI narrows them to its _id.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;

    private static final String TABLE = "audio";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
    }

    private SQLiteOpenHelper helper;

    /**
     * The audio columns the app reads, writes or selects on. A row inserted without the flags
     * counts as music and nothing else.
     */
    private static class AudioDbHelper extends SQLiteOpenHelper {
        AudioDbHelper(Context context) {
            // A null name keeps the table in memory, so each provider starts empty, unlike the
            // device's lasting media database.
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only these columns exist, unlike the device's table, so a projection or selection
            // naming any other audio column fails in SQLite.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + MediaStore.Audio.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MediaStore.Audio.Media.DATA + " TEXT, "
                    + MediaStore.Audio.Media.TITLE + " TEXT, "
                    + MediaStore.Audio.Media.MIME_TYPE + " TEXT, "
                    + MediaStore.Audio.Media.ARTIST + " TEXT, "
                    + MediaStore.Audio.Media.ALBUM + " TEXT, "
                    + MediaStore.Audio.Media.ALBUM_ID + " INTEGER, "
                    + MediaStore.Audio.Media.DURATION + " INTEGER, "
                    + MediaStore.Audio.Media.IS_MUSIC + " INTEGER DEFAULT 1, "
                    + MediaStore.Audio.Media.IS_RINGTONE + " INTEGER DEFAULT 0, "
                    + MediaStore.Audio.Media.IS_NOTIFICATION + " INTEGER DEFAULT 0, "
                    + MediaStore.Audio.Media.IS_ALARM + " INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new AudioDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = match(uri);
        return helper.getReadableDatabase().query(TABLE, projection, where(match, selection),
                whereArgs(match, uri, selectionArgs), null, null, sortOrder);
    }

    /**
     * Audio.Media.CONTENT_TYPE for the table; for one row, the row's own MIME type, or null when
     * there is no such row.
     */
    @Override
    public String getType(Uri uri) {
        if (match(uri) == AUDIO) {
            return MediaStore.Audio.Media.CONTENT_TYPE;
        }
        Cursor cursor = query(uri, new String[]{MediaStore.Audio.Media.MIME_TYPE}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds a row to the table and returns the given URI with the new row's id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != AUDIO) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        return helper.getWritableDatabase().delete(TABLE, where(match, selection),
                whereArgs(match, uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        return helper.getWritableDatabase().update(TABLE, values, where(match, selection),
                whereArgs(match, uri, selectionArgs));
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /**
     * For a row URI, puts "_id = ?" in front of the caller's selection.
     */
    private static String where(int match, String selection) {
        if (match == AUDIO) {
            return selection;
        }
        String byId = MediaStore.Audio.Media._ID + " = ?";
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    /**
     * For a row URI, puts the row's id in front of the caller's arguments.
     */
    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        if (match == AUDIO) {
            return selectionArgs;
        }
        String id = uri.getLastPathSegment();
        if (selectionArgs == null) {
            return new String[]{id};
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }
}
