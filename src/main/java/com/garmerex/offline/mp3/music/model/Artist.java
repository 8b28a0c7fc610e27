package com.garmerex.offline.mp3.music.model;

import android.net.Uri;

/**
 * An artist of the library; the album id is the one whose art stands for the artist.
 */
public class Artist {
    /**
     * Fixed at construction together with the name.
     */
    private long albumId;
    private String name;
    /**
     * null until setAlbumArtUri is called.
     */
    private Uri albumArtUri;

    public Artist(long albumId, String name) {
        this.albumId = albumId;
        this.name = name;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getName() {
        return name;
    }

    public Uri getAlbumArtUri() {
        return albumArtUri;
    }

    public void setAlbumArtUri(Uri albumArtUri) {
        this.albumArtUri = albumArtUri;
    }
}
