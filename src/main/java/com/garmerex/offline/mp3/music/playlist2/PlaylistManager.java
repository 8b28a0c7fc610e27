/*
 * Stores playlists in SQLite: toh_playlist holds the names and toh_pl_track holds one row per
 * track, linked to its playlist only by the playlist_name column. One shared instance is created
 * on the first getInstance call and keeps that call's context and its open writable database.
 * Because the link is by name, rename, copy and delete work by matching that column, and the read
 * methods build Playlist and Song objects from column positions.
 */
package com.garmerex.offline.mp3.music.playlist2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.model.Playlist;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistManager {

    private static PlaylistManager                 instance;
    private SQLiteDatabase db;
    /**
     * Opens the writable database once and keeps it for the whole life of the instance.
     */
    protected PlaylistManager(Context context) {
        this.context = context;
        db = new PlaylistDbHelper(context).getWritableDatabase();
    };

    /**
     * Get a single instance of this class
     */
    public static PlaylistManager getInstance(Context context) {
        // Only the first caller's context is used; later arguments are ignored.
        if (instance == null){
            instance = new PlaylistManager(context);
        }
        return instance;
    }

    private Context context;

    public List<Playlist> getAllPlaylists(){
        List<Playlist> result = new ArrayList<>();
        // Column 0 is read as the playlist name.
        Cursor c = db.rawQuery("SELECT * FROM toh_playlist", null);
        if(c!=null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Playlist playlist = new Playlist();
                playlist.setName(c.getString(0));
                result.add(playlist);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    public List<Playlist> getUserPlaylists(){
        List<Playlist> result = new ArrayList<>();
        // Leaves out only the row whose name is exactly "Favorites".
        Cursor c = db.rawQuery("SELECT * FROM toh_playlist WHERE playlist_name != ?", new String[]{"Favorites"});
        if(c!=null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Playlist playlist = new Playlist();
                playlist.setName(c.getString(0));
                result.add(playlist);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * Returns null when no row matches; if several match, the last one read wins.
     */
    public Playlist getPlaylist(String playlistName){
        Playlist result = null;
        Cursor c = db.rawQuery("SELECT * FROM toh_playlist WHERE playlist_name = ?", new String[]{playlistName});
        if(c!=null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Playlist playlist = new Playlist();
                playlist.setName(c.getString(0));
                result = playlist;
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    public void createPlaylist(String playlistName){
        ContentValues playlist = new ContentValues();
        playlist.put("playlist_name",playlistName);
        // SQLiteDatabase.insert reports a failure by returning -1 rather than throwing, and that
        // value is not checked here.
        db.insert("toh_playlist", null, playlist);
    }

    /**
     * The old tracks are read before they are inserted under newName. If both names are equal,
     * every track is added a second time to the same playlist.
     */
    public void copyPlaylist(String oldName, String newName){
        createPlaylist(newName);
        addTracks(getTracks(oldName), newName);
    }

    /**
     * Track rows go first and the playlist row after, so no track is left pointing at a deleted
     * name.
     */
    public void deletePlaylist(String playlistName){
        deleteTracksOfPlaylist(playlistName);
        String query = "playlist_name = ?";
        String[] args = {playlistName};
        db.delete("toh_playlist", query, args);
    }

    /**
     * Order matters: the new row is created, then the tracks are retagged, and only then is the
     * old name deleted. By that point no tracks carry oldName, so deletePlaylist removes just the
     * old row. The same name again changes nothing, since that delete would take the tracks too.
     */
    public void renamePlaylist(String oldName, String newName){
        if (oldName.equals(newName)) {
            return;
        }
        createPlaylist(newName);
        renameTracksInPlaylist(oldName,newName);
        deletePlaylist(oldName);
    }

    private void renameTracksInPlaylist(String oldName,String newName){
        ContentValues values = new ContentValues();
        values.put(TrackDetail.COLUMN_PLAYLIST_NAME,newName);
        String query = TrackDetail.COLUMN_PLAYLIST_NAME + " = ?";
        String[] args = {oldName};
        db.update(TrackDetail.TABLE_NAME, values, query, args);
    }

    private void deleteTracksOfPlaylist(String playlistName){
        String query = TrackDetail.COLUMN_PLAYLIST_NAME + " = ?";
        String[] args = {playlistName};
        db.delete(TrackDetail.TABLE_NAME, query, args);
    }

    /**
     * Inserts each track separately with is_local set to 1; the art column is left out when the
     * song has no album art.
     */
    public void addTracks(List<Song> tracks, String playlistName){
        for(int i=0;i<tracks.size();i++) {
            Song song = tracks.get(i);
            ContentValues track = new ContentValues();
            track.put(TrackDetail.COLUMN_TRACK_TITLE, song.getTitle());
            track.put(TrackDetail.COLUMN_TRACK_ARTIST, song.getArtist());
            track.put(TrackDetail.COLUMN_TRACK_DURATION, song.getDuration());
            track.put(TrackDetail.COLUMN_TRACK_PATH, song.getPath());
            track.put(TrackDetail.COLUMN_IS_LOCAL, 1);
            if(song.getAlbumArt() != null) {
                track.put(TrackDetail.COLUMN_TRACK_ART_LOCAL, song.getAlbumArt());
            }
            track.put(TrackDetail.COLUMN_PLAYLIST_NAME, playlistName);
            db.insert(TrackDetail.TABLE_NAME, null, track);
        }

    }


    /**
     * Updates title and path on every row in the playlist that matches both the current title and
     * artist; artist and duration stay as they were.
     */
    public void updateTrack(String curTitle, String curArtist, String newTitle, String newPath, String playlistName){
        ContentValues track = new ContentValues();
        track.put(TrackDetail.COLUMN_TRACK_TITLE, newTitle);
        track.put(TrackDetail.COLUMN_TRACK_PATH, newPath);
        String query = TrackDetail.COLUMN_TRACK_TITLE + " = ? AND " + TrackDetail.COLUMN_TRACK_ARTIST + " = ? AND " + TrackDetail.COLUMN_PLAYLIST_NAME + " = ?";
        String[] args = {curTitle, curArtist, playlistName};
        db.update(TrackDetail.TABLE_NAME, track, query, args);
    }

    /**
     * Matches by title alone, so two different songs both titled "Intro" in one playlist are both
     * removed.
     */
    public void deleteTrack(String trackTitle, String playlistName){
        String query = TrackDetail.COLUMN_TRACK_TITLE + " = ? AND " + TrackDetail.COLUMN_PLAYLIST_NAME + " = ?";
        String[] args = {trackTitle, playlistName};
        db.delete(TrackDetail.TABLE_NAME, query, args);
    }

    /**
     * Reads title, artist, duration and path from columns 0 to 3 and art from column 5; column 4
     * is not read. A non-empty art blob is also decoded into a thumbnail sized by
     * dp_thumbnail_image_size.
     */
    public List<Song> getTracks(String playlistName){
        List<Song> result = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM " + TrackDetail.TABLE_NAME + " WHERE " + TrackDetail.COLUMN_PLAYLIST_NAME + " = ?", new String[] {playlistName});
        if(c!=null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Song currentTrack = new Song();
                currentTrack.setTitle(c.getString(0));
                currentTrack.setArtist(c.getString(1));
                currentTrack.setDuration(c.getString(2));
                currentTrack.setPath(c.getString(3));
                byte[] image = c.getBlob(5);

                if(image!=null && image.length> 0) {
                    currentTrack.setAlbumArt(image);
                    int size = (int) context.getResources().getDimension(R.dimen.dp_thumbnail_image_size);
                    currentTrack.setArtwork(BitmapUtils.decodeSampledBitmap(image, size, size));
                }
                result.add(currentTrack);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    public int countTracks(String playlistName){
        int result = 0;
        // count(*) yields exactly one row, so the loop reads a single value, 0 for an unknown
        // playlist.
        Cursor c = db.rawQuery("SELECT count(*) FROM " + TrackDetail.TABLE_NAME + " WHERE " + TrackDetail.COLUMN_PLAYLIST_NAME + " = ?", new String[] {playlistName});
        if(c!=null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                result = c.getInt(0);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * Table and column names for the track table, shared by every track query above.
     */
    private class TrackDetail {

        public static final String TABLE_NAME = "toh_pl_track";
        public static final String COLUMN_TRACK_TITLE = "track_title";
        public static final String COLUMN_TRACK_DURATION = "track_duration";
        public static final String COLUMN_TRACK_PATH = "track_path";
        public static final String COLUMN_TRACK_ARTIST = "track_artist";
        public static final String COLUMN_IS_LOCAL = "is_local";
        public static final String COLUMN_TRACK_ART_LOCAL = "track_art_local";
        public static final String COLUMN_PLAYLIST_NAME = "playlist_name";
    }
}
