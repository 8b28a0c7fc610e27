/*
 * Decodes each song's embedded album art into a bitmap on a background thread and stores it back
 * on the same Song objects, so the caller's list is changed in place; the string result is always
 * empty.
 */
package com.garmerex.offline.mp3.music.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.BitmapUtils;

import java.util.List;

public class AlbumArtLoader extends AsyncTask<String, Void, String> {
    private List<Song> songs;
    private Context context;

    public AlbumArtLoader(Context context, List<Song> songs) {
        this.context = context;
        this.songs = songs;
    }

    @Override
    protected String doInBackground(String... strings) {
        // A song without art bytes gets null artwork, and an exception on one song leaves that
        // song unchanged and moves on to the next.
        for (int i = 0; i < songs.size(); i++) {

            Bitmap bitmap = null;
            try {
                byte[] image = songs.get(i).getAlbumArt();
                if (image != null) {
                    int size = (int)context.getResources().getDimension(R.dimen.dp_big_image_size);
                    bitmap = BitmapUtils.decodeSampledBitmap(image, size ,size);
                }
                songs.get(i).setArtwork(bitmap);
            } catch (Exception e) {
                // artwork that cannot be decoded is skipped
            }
        }
        return "";
    }

    @Override
    protected void onPostExecute(String aString) {
        super.onPostExecute(aString);
    }
}
