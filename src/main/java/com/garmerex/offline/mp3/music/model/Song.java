package com.garmerex.offline.mp3.music.model;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.Serializable;

/**
 * One audio file of the library. The song is passed between activities as a Serializable extra,
 * so the decoded artwork is transient and only the embedded picture bytes travel with it.
 */
public class Song implements Serializable {
    private int id;
    private String title;
    private String artist;
    private String album;
    private String duration;
    private String path;
    /**
     * 0 until setAlbumId is called, and getArtworkUri then ends in "/albumart/0".
     */
    private long albumId;
    /**
     * Serialized with the song, so a large picture makes the extra larger.
     */
    private byte[] albumArt;
    /**
     * After deserialization this is null again and has to be decoded anew.
     */
    private transient Bitmap artwork;

    /**
     * Leaves every field 0 or null. id and album have no setters, so they stay 0 and null on a
     * song built this way.
     */
    public Song() {
    }

    /**
     * The duration is kept as the text read from the media store, in milliseconds.
     */
    public Song(int id, String title, String artist, String album, String duration, String path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    /**
     * The picture embedded in the audio file, as read by MediaMetadataRetriever; null when none.
     */
    public byte[] getAlbumArt() {
        return albumArt;
    }

    public void setAlbumArt(byte[] albumArt) {
        this.albumArt = albumArt;
    }

    /**
     * The decoded album art; null until a loader decodes it.
     */
    public Bitmap getArtwork() {
        return artwork;
    }

    public void setArtwork(Bitmap artwork) {
        this.artwork = artwork;
    }

    /**
     * The media store's album art URI for this song's album, for example
     * "content://media/external/audio/albumart/42" for album id 42.
     */
    public Uri getArtworkUri() {
        // Built from the id alone, whether or not the media store holds art for that album.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }
}
