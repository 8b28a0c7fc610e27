/*
 * Lists playlists in an adapter view with a chosen marker per row, kept in a boolean array indexed
 * like the playlist list. resetChecked must run before the first getView or setChecked call, and
 * again after the list changes size, because the array is only created there and sized to the list
 * at that moment.
 */
package com.garmerex.offline.mp3.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.model.Playlist;

import java.util.List;

public class SongPickerAdapter extends BaseAdapter{

    private List<Playlist> playlists;
    private Context context;
    /**
     * Index i holds whether playlists.get(i) is marked; every entry is false right after
     * resetChecked.
     */
    private boolean[] checkedItems;

    public SongPickerAdapter(Context context,List<Playlist> playlists){
        this.context = context;
        this.playlists = playlists;
    }

    public Playlist getPlaylist(int position) {
        return playlists.get(position);
    }

    public void resetChecked(){
        checkedItems = new boolean[playlists.size()];
    }

    public void setChecked(int position,boolean isChecked){
        checkedItems[position] = isChecked;
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int position) {
        return getPlaylist(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongPickerViewHolder holder;
        Playlist playlist = getPlaylist(position);
        // A new row is inflated and its views cached in a tag holder; a recycled row takes its
        // holder back from the tag.
        if(convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_song_to_playlist,parent,false);

            holder = new SongPickerViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_item_song_to_pl_avatar);
            holder.title = (TextView) convertView.findViewById(R.id.tv_item_song_to_pl_name);
            holder.chosen = (ImageView) convertView.findViewById(R.id.iv_item_song_to_pl_chosen);
            convertView.setTag(holder);
        }else{
            holder = (SongPickerViewHolder) convertView.getTag();
        }
        // Every field is set on each call because a recycled row still shows the previous
        // playlist's values.
        holder.avatar.setImageResource(R.drawable.ic_img_playlist_default);
        holder.title.setText(playlist.getName());
        if(checkedItems[position]){
            holder.chosen.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the marker's space, so the row layout does not shift when marks
            // change.
            holder.chosen.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private static class SongPickerViewHolder{
        ImageView avatar;
        TextView title;
        ImageView chosen;
    }

}
