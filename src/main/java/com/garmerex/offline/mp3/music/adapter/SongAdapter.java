/*
 * Backs a ListView from a mixed list in which entries of type 1 are NativeExpressAdView objects
 * and all others are Song objects. Ad rows put the ad into a container inside native_ads_layout;
 * song rows show title, artist, formatted duration and artwork, and hide the more button. On each
 * bind a song row is compared with the playback state kept in AppStore slot 2, so only the
 * matching song shows the playing icon: an animated gif while playing, a still image otherwise.
 */
package com.garmerex.offline.mp3.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

public class SongAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list itself is used, and each entry's class must match the type
     * AppUtils.viewTypeAt returns for its position.
     */
    private List<Object> items;

    private static class SongViewHolder {

        ImageView avatar;
        TextView title;
        TextView artist;
        TextView duration;
        ImageView playingIcon;
    }

    private static class AdContainerHolder {

        ViewGroup container;
    }

    public SongAdapter(Context context, List<Object> items) {

        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {

        // ListView keeps separate recycle pools per type, so a recycled view always matches this
        // type; values must stay below getViewTypeCount.
        return AppUtils.viewTypeAt(items, position);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        int type = getItemViewType(i);

        if (type == 1) {

            AdContainerHolder adContainerHolder;

            if (view == null) {

                view = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, viewGroup, false);

                adContainerHolder = new AdContainerHolder();
                // The ad goes into this inner container, not the row root as in the RecyclerView
                // adapters.
                adContainerHolder.container = (ViewGroup) view.findViewById(R.id.ll_ads_container);
                view.setTag(adContainerHolder);

            } else {

                adContainerHolder = (AdContainerHolder) view.getTag();
            }

            // The recycled container may still hold an ad from another position.
            adContainerHolder.container.removeAllViews();

            NativeExpressAdView adView = (NativeExpressAdView) getItem(i);

            // A View can have only one parent, so the ad is detached first; addView would
            // otherwise throw.
            if (adView.getParent() != null) {

                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            // Set visible on every bind, whatever visibility the ad had before.
            adView.setVisibility(View.VISIBLE);

            adContainerHolder.container.addView(adView);

        } else {

            final SongViewHolder holder;
            Song item = (Song)getItem(i);

            if (view == null) {

                view = LayoutInflater.from(context).inflate(R.layout.item_song, viewGroup, false);

                holder = new SongViewHolder();
                holder.avatar = (ImageView) view.findViewById(R.id.iv_item_song_avatar);
                holder.title = (TextView) view.findViewById(R.id.tv_item_song_title);
                holder.artist = (TextView) view.findViewById(R.id.tv_item_song_artist);
                holder.duration = (TextView) view.findViewById(R.id.tv_item_song_duration);
                holder.playingIcon = (ImageView) view.findViewById(R.id.iv_item_song_playing);
                ImageButton moreButton = (ImageButton) view.findViewById(R.id.ib_item_song_more);
                // The more button is hidden once, when the row is inflated; recycled rows keep it
                // hidden.
                moreButton.setVisibility(View.GONE);
                view.setTag(holder);
            } else {

                holder = (SongViewHolder) view.getTag();
            }
            holder.title.setText(item.getTitle());
            holder.artist.setText(item.getArtist());
            holder.duration.setText(AppUtils.formatDurationText(item.getDuration()));
            // Colours are set again on every bind, so a recycled row never keeps other colours.
            holder.title.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white));
            holder.artist.setTextColor(android.support.v4.content.ContextCompat.getColor(context,R.color.gray));
            holder.duration.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white));
            if (item.getArtwork() == null) {
                Glide.with(context)
                        .load(item.getArtworkUri())
                        .placeholder(R.drawable.ic_img_song_default)
                        .error(R.drawable.ic_img_song_default)
                        .into(holder.avatar);
            } else {
                // Ends a load an earlier song of a recycled row started.
                Glide.clear(holder.avatar);
                holder.avatar.setImageBitmap(item.getArtwork());
            }

            // Slot 2 is read as the current playback state; a song counts as current only when
            // title, artist and path all equal its values.
            MediaItemFactory state = (MediaItemFactory)AppStore.getInstance().get(2);

            if (item.getTitle().equals(state.getTitle()) && item.getArtist().equals(state.getArtist()) && item.getPath().equals(state.getPath())) {

                holder.playingIcon.setVisibility(View.VISIBLE);
                if (state.isPlaying()) {
                    holder.playingIcon.setContentDescription("Gif");
                    // The gif is cached as source data on disk, and dontAnimate and dontTransform
                    // keep it from being cross-faded or resized.
                    Glide.with(context).load(R.raw.playing_icon).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().dontTransform().into(holder.playingIcon);
                } else {
                    holder.playingIcon.setImageResource(R.drawable.music2);
                }
            } else {

                // GONE for every other song, so a recycled row from the playing song does not keep
                // the icon.
                holder.playingIcon.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every type viewTypeAt returns; song rows and ad rows make two.
        return 2;
    }
}
