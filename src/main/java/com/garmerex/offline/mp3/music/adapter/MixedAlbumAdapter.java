/*
 * Feeds a RecyclerView from a mixed list: entries of view type 1 are NativeExpressAdView objects
 * placed inside a native_ads_layout_2 row, and all other entries are Album objects shown with
 * artwork, title and artist. Binding reads the type for the position again and casts the holder
 * and the item to match, so the type AppUtils.viewTypeAt returns must agree with the class of the
 * list entry at each position. The adapter only reads the list it was given.
 */
package com.garmerex.offline.mp3.music.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.model.Album;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

public class MixedAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The caller's list is kept as is; each position's class must match what AppUtils.viewTypeAt
     * reports for it.
     */
    private List<Object> items;

    protected static class AlbumViewHolder extends RecyclerView.ViewHolder {

        ImageView albumArt;
        TextView  albumName;
        TextView  albumInfo;

        public AlbumViewHolder(View itemView) {

            super(itemView);

            this.albumArt = (ImageView) itemView.findViewById(R.id.iv_item_album_art);
            this.albumName = (TextView) itemView.findViewById(R.id.tv_item_album_name);
            this.albumInfo = (TextView) itemView.findViewById(R.id.tv_item_album_info);
        }
    }

    protected static class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View view) {
            super(view);
        }
    }

    public MixedAlbumAdapter(Context context, List<Object> items) {

        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {

        // Type 1 gives an ad row in both bind and create; any other value gives an album row.
        return AppUtils.viewTypeAt(items, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);

        switch (viewType) {

            case 1:

                AdViewHolder adViewHolder = (AdViewHolder) holder;

                ViewGroup adContainer = (ViewGroup) adViewHolder.itemView;

                // A recycled ad row may still hold another ad, so it is emptied before the new one
                // goes in.
                adContainer.removeAllViews();

                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);

                // A View can have only one parent, so the ad is taken off its earlier container
                // before addView, which would otherwise throw.
                if (adView.getParent() != null) {

                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                adContainer.addView(adView);

                break;

            default:

                AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
                Album item = (Album) items.get(position);

                // Glide shows the default album image while loading and when the artwork URI
                // fails.
                Glide.with(context)
                        .load(item.getArtworkUri())
                        .placeholder(R.drawable.ic_img_album_default)
                        .error(R.drawable.ic_img_album_default)
                        .into(albumHolder.albumArt);

                albumHolder.albumName.setText(item.getTitle());
                // The second line shows only the album's artist.
                albumHolder.albumInfo.setText(item.getArtist());

                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        View itemView;

        switch (viewType) {

            case 1:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_ads_layout_2, parent, false);

                holder = new AdViewHolder(itemView);

                break;

            default:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_album, parent, false);

                holder = new AlbumViewHolder(itemView);

                break;
        }

        return holder;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across list changes.
        return position;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }
}
