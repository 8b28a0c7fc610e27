package com.garmerex.offline.mp3.music.model;

/**
 * The now-playing item kept in the shared store under key 2: which song plays, from which
 * playlist, and whether it is playing or paused.
 */
public class MediaItemFactory {
    private String title;
    private String artist;
    private String path;
    private String playlistName;
    /**
     * true while playing, false while paused.
     */
    private boolean playing;

    /**
     * Private, so items come only from create.
     */
    private MediaItemFactory(String title, String artist, String path, String playlistName, boolean playing) {
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.playlistName = playlistName;
        this.playing = playing;
    }

    /**
     * Each call builds a new item. No field has a setter, so a change of song or play state needs
     * a new item.
     */
    public static MediaItemFactory create(String title, String artist, String path, String playlistName, boolean playing) {
        return new MediaItemFactory(title, artist, path, playlistName, playing);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public boolean isPlaying() {
        return playing;
    }
}
