package com.garmerex.offline.mp3.music.model;

import android.net.Uri;

/**
 * An album of the library, named by its title; the artist and artwork URI are set after it is
 * built.
 */
public class Album {
    /**
     * Fixed at construction together with the title. Neither has a setter.
     */
    private long id;
    private String title;
    private String artist;
    /**
     * null until setArtworkUri is called.
     */
    private Uri artworkUri;

    public Album(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Uri getArtworkUri() {
        return artworkUri;
    }

    public void setArtworkUri(Uri artworkUri) {
        this.artworkUri = artworkUri;
    }
}
