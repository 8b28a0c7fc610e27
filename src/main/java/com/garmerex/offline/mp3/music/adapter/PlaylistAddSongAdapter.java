/*
 * Backs a ListView of songs the user can pick for a playlist, with a parallel boolean array
 * marking which rows are chosen. Rows reuse a holder stored in the view tag; each bind sets title,
 * artist, artwork and the visibility of a chosen marker from the array. resetSelection must run
 * before the list is drawn and again whenever the song count changes, because getView and
 * setSelected index the array by row.
 */
package com.garmerex.offline.mp3.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.model.Song;

import java.util.List;

public class PlaylistAddSongAdapter extends BaseAdapter {

    private Context context;
    private List<Song> songs;
    /**
     * Same length as songs once resetSelection has run; null before that, and getView reads it for
     * every row.
     */
    private boolean[] selected;
    private static class PlaylistAddSongHolder {

        ImageView avatarView;
        TextView  titleView;
        TextView  artistView;
        ImageView chosenView;
    }

    public PlaylistAddSongAdapter(Context context, List<Song> songs) {

        this.context = context;
        this.songs = songs;
    }

    public Song getSong(int i) {
        return songs.get(i);
    }

    public void resetSelection() {

        // A new array clears every mark, and its length follows the current song count.
        selected = new boolean[songs.size()];
    }

    public void setSelected(int i, boolean isSelected) {

        // The index must be below the song count used at the last reset.
        this.selected[i] = isSelected;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int i) {
        return getSong(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Song item = getSong(i);
        PlaylistAddSongHolder holder;

        // A null view means a new row is inflated and its child views are looked up once and kept
        // in the tag; a recycled row reuses them.
        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.item_playlist_add_song, viewGroup, false);

            holder = new PlaylistAddSongHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.iv_item_add_song_avatar);
            holder.titleView = (TextView) view.findViewById(R.id.tv_item_add_song_title);
            holder.artistView = (TextView) view.findViewById(R.id.tv_item_add_song_artist);
            holder.chosenView = (ImageView) view.findViewById(R.id.iv_item_add_song_chosen);

            view.setTag(holder);
        } else {
            holder = (PlaylistAddSongHolder) view.getTag();
        }

        holder.titleView.setText(item.getTitle());
        holder.artistView.setText(item.getArtist());

        // Songs without an in-memory artwork bitmap load from their artwork URI, with the default
        // image as placeholder and on error.
        if (item.getArtwork() == null) {
            Glide.with(context)
                    .load(item.getArtworkUri())
                    .placeholder(R.drawable.ic_img_song_default)
                    .error(R.drawable.ic_img_song_default)
                    .into(holder.avatarView);
        } else {
            // Ends a load an earlier song of a recycled row started.
            Glide.clear(holder.avatarView);
            holder.avatarView.setImageBitmap(item.getArtwork());
        }

        if (selected[i]) {
            holder.chosenView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so the row layout stays the
            // same.
            holder.chosenView.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
