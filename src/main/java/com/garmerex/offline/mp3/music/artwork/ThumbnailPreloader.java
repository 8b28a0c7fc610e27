package com.garmerex.offline.mp3.music.artwork;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.garmerex.offline.mp3.music.adapter.SongAdapter2;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.BitmapUtils;

import java.util.List;

/**
 * Reads each song's embedded picture in the background, for songs loaded without art. The picture
 * bytes are stored on the song for AlbumArtLoader, and a small decoded copy is set as its artwork
 * so the list shows it before AlbumArtLoader has run. The list is redrawn once all are read, then
 * the listener is told.
 */
public class ThumbnailPreloader extends AsyncTask<Void, Void, Void> {
    /**
     * Thumbnail edge in pixels; no context is at hand for a dimension resource.
     */
    private static final int THUMBNAIL_SIZE = 128;

    private SongAdapter2 adapter;
    /**
     * The Song objects in this list are changed in place on the background thread.
     */
    private List<Song> songs;
    private PreloadListener listener;

    public interface PreloadListener {
        void onPreloaded();
    }

    public ThumbnailPreloader(SongAdapter2 adapter, List<Song> songs) {
        this.adapter = adapter;
        this.songs = songs;
    }

    public ThumbnailPreloader setListener(PreloadListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // One retriever is reused for every song and released once after the loop.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The size is read each turn, because the list can shrink while this runs.
        for (int i = 0; i < songs.size(); i++) {
            try {
                // get(i) is inside the try. If the list shrinks between the size check and this
                // call, only that turn ends in the catch, not the whole task.
                Song song = songs.get(i);
                retriever.setDataSource(song.getPath());
                byte[] art = retriever.getEmbeddedPicture();
                // An empty picture array is treated like no picture.
                if (art != null && art.length > 0) {
                    song.setAlbumArt(art);
                    // Only the thumbnail is decoded here. The full picture bytes are kept on the
                    // song as they are.
                    song.setArtwork(BitmapUtils.decodeSampledBitmap(art, THUMBNAIL_SIZE, THUMBNAIL_SIZE));
                }
            } catch (Exception e) {
                // a file that cannot be read keeps no thumbnail
            }
        }
        try {
            // A failure to release is ignored, because the songs are already updated.
            retriever.release();
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // AsyncTask runs this on the main thread, so the adapter can be notified here.
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onPreloaded();
        }
    }
}
