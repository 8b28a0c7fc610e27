package com.garmerex.offline.mp3.music.model;

import android.graphics.Bitmap;

/**
 * A playlist as stored by the playlist manager, known by its name. The art bitmap and art path
 * are never set, so the default playlist image is shown.
 */
public class Playlist {
    /**
     * null until setName is called, because the class only has the default constructor.
     */
    private String name;
    private Bitmap artBitmap;
    private String artPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getArtBitmap() {
        return artBitmap;
    }

    public String getArtPath() {
        return artPath;
    }
}
