/*
 * Feeds a RecyclerView with one playlist's contents, where the list mixes Song entries and
 * NativeExpressAdView entries told apart by AppUtils.viewTypeAt. Binding fills song rows with
 * artwork, text and duration. It shows a playing marker when the shared AppStore state names this
 * song in this playlist. Each row's more button opens a popup menu from showPopupMenu. Removing a
 * song there deletes it through PlaylistManager and edits the shared list in place. It then either
 * tells the FavoriteNotifier that the playlist is empty, or rebuilds the ad entries and rebinds
 * the whole list.
 */
package com.garmerex.offline.mp3.music.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.MainActivity;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist.FavoriteNotifier;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.storage.SongLoader;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

public class PlaylistDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate layouts, load images and read dimensions; showPopupMenu casts it to
     * MainActivity to read display metrics, so it must be that activity.
     */
    private Context context;
    private FavoriteNotifier listener;
    /**
     * The caller's list itself, not a copy, so removals made from the popup menu change it for the
     * caller as well; entries are Song or NativeExpressAdView objects.
     */
    private List<Object> items;
    /**
     * The menu last shown; each new menu dismisses it first, so at most one menu from this adapter
     * is on screen.
     */
    private PopupWindow popupWindow;
    /**
     * Matched against the current song's playlist name for the playing marker and passed to the
     * delete and isPlaying calls.
     */
    private String playlistName;

    public PlaylistDetailAdapter(Context context, FavoriteNotifier listener, List<Object> items,String playlistName) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.playlistName = playlistName;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Binding and view creation cast on this value, so type 1 must come back exactly for
        // NativeExpressAdView entries; any other type is treated as a Song.
        return AppUtils.viewTypeAt(items,position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
                NativeAdViewHolder nativeAdViewHolder = (NativeAdViewHolder) holder;
                ViewGroup nativeAdLayout = (ViewGroup) nativeAdViewHolder.itemView;
                // Empties the recycled ad container before the ad for this position is added.
                nativeAdLayout.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);
                // An Android view can have only one parent, and addView throws
                // IllegalStateException otherwise, so an ad still attached to a row it was shown
                // in earlier is detached first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                nativeAdLayout.addView(adView);
                break;
            default:
                SongViewHolder songViewHolder = (SongViewHolder) holder;
                final Song song = (Song) items.get(position);
                // A song with a bitmap already loaded uses it directly; otherwise the artwork is
                // loaded through Glide, with the default image used in both fallback slots.
                if (song.getArtwork() == null) {
                    Glide.with(context).load(song.getArtworkUri())
                            .placeholder(R.drawable.ic_img_song_default)
                            .error(R.drawable.ic_img_song_default)
                            .into(songViewHolder.avatar);
                } else {
                    // Ends a load an earlier song of a recycled row started.
                    Glide.clear(songViewHolder.avatar);
                    songViewHolder.avatar.setImageBitmap(song.getArtwork());
                }
                songViewHolder.title.setText(song.getTitle());
                songViewHolder.artist.setText(song.getArtist());
                songViewHolder.duration.setText(AppUtils.formatDurationText(song.getDuration()));
                //Check is playing song
                MediaItemFactory currentSong = (MediaItemFactory) AppStore.getInstance().get(2);
                // Expects AppStore key 2 to hold a MediaItemFactory and key 1 an Integer at bind
                // time; the int cast unboxes the latter.
                int currentTab = (int) AppStore.getInstance().get(1);
                // All five checks must pass, so a song with the same title, artist and path but in
                // another playlist, or a stored tab value other than 3, leaves the marker hidden.
                if (currentTab == 3
                        && song.getTitle().equals(currentSong.getTitle())
                        && song.getArtist().equals(currentSong.getArtist())
                        && song.getPath().equals(currentSong.getPath())
                        && playlistName.equals(currentSong.getPlaylistName())) {
                    songViewHolder.playingIcon.setVisibility(View.VISIBLE);
                    // A playing song gets the animated GIF, a paused one the still image;
                    // dontAnimate and dontTransform keep Glide from cross-fading or resizing the
                    // GIF.
                    if (currentSong.isPlaying()) {
                        songViewHolder.playingIcon.setContentDescription("Gif");
                        Glide.with(context).load(R.raw.playing_icon).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().dontTransform().into(songViewHolder.playingIcon);
                    } else {
                        songViewHolder.playingIcon.setImageResource(R.drawable.music2);
                    }
                } else {
                    // GONE also clears a marker that a recycled row showed for an earlier song.
                    songViewHolder.playingIcon.setVisibility(View.GONE);
                }
                // The click handler keeps the song and position of this bind; a full rebind after
                // a removal installs fresh values.
                songViewHolder.moreButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                view.startAnimation(Animations.fadeAnimation);
                                showPopupMenu(view,song,position);
                            }
                        }
                );
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 1:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_layout, parent, false);
                holder =  new NativeAdViewHolder(v);
                break;
            default:
                View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_detail, parent, false);
                holder = new SongViewHolder(itemLayoutView);
                break;
        }
        return holder;
    }

    /**
     * Caches the song row's child views so each bind reuses them instead of looking them up again.
     */
    static class SongViewHolder extends RecyclerView.ViewHolder{
        ImageView avatar;
        TextView title;
        TextView artist;
        TextView duration;
        ImageView playingIcon;
        ImageButton moreButton;
        public SongViewHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.iv_item_pl_detail_avatar);
            title = (TextView) view.findViewById(R.id.tv_item_pl_detail_title);
            artist = (TextView) view.findViewById(R.id.tv_item_pl_detail_artist);
            duration = (TextView) view.findViewById(R.id.tv_item_pl_detail_duration);
            playingIcon = (ImageView) view.findViewById(R.id.iv_item_pl_detail_playing);
            moreButton = (ImageButton) view.findViewById(R.id.ib_item_pl_detail_more);
        }
    }

    /**
     * Ad rows cache no views because the ad itself is placed into itemView during binding.
     */
    protected static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        public NativeAdViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Shows the row menu next to the clicked more button and wires its remove action; position is
     * the list index the row had when it was bound.
     */
    private void showPopupMenu(View anchor,final Song song,final int position){
        // init popup window
        if(popupWindow != null){
            popupWindow.dismiss();
        }
        // Inflated without a parent because the layout goes into a PopupWindow rather than the
        // list.
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_more_pl_detail,null);
        popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a background set, touches outside the window dismiss it; the transparent drawable
        // leaves only the layout's own look visible.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView imgArrowUp = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_up);
        ImageView imgArrowDown = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_down);
        // Screen coordinates of the anchor, turned into a rectangle that decides whether the menu
        // opens above or below it.
        int location[] = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect =  new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                + anchor.getHeight());
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // getDimension returns pixels as a float; the casts drop the fraction.
        int popupHeightOneItem = (int) context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
        int dpArrow = (int) context.getResources().getDimension(R.dimen.dp_popup_arrow);
        // Example: a 48 px anchor at top 100 with a 150 px threshold gives 100 < 198, so the menu
        // opens below with the up arrow, its top at bottom 148 minus dpArrow, overlapping the
        // anchor by dpArrow.
        if(anchorRect.top < popupHeightOneItem + anchor.getHeight()){
            imgArrowDown.setVisibility(View.GONE);
            imgArrowUp.setVisibility(View.VISIBLE);
            // With RIGHT gravity the x offset counts from the screen's right edge, here half the
            // anchor's width.
            popupWindow.showAtLocation(anchor,Gravity.TOP|Gravity.RIGHT,anchor.getWidth()/2,anchorRect.bottom - dpArrow);
        }else{
            imgArrowDown.setVisibility(View.VISIBLE);
            imgArrowUp.setVisibility(View.GONE);
            // With BOTTOM gravity y counts up from the screen bottom: a 1920 px screen, anchor top
            // 1000 and dpArrow 10 give 910, so the menu's bottom sits at 1010, just over the
            // anchor's top.
            popupWindow.showAtLocation(anchor,Gravity.BOTTOM|Gravity.RIGHT,anchor.getWidth()/2,metrics.heightPixels - anchorRect.top - dpArrow);
        }
        // set value for item in popup
        LinearLayout removeButton = (LinearLayout) popupView.findViewById(R.id.pw_pl_detail_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           view.startAnimation(Animations.fadeAnimation);
                                           popupWindow.dismiss();
                                           // When SongLoader.isPlaying reports a match for this
                                           // song, playlist and the value 3, only a toast is shown
                                           // and nothing is removed.
                                           if(SongLoader.isPlaying(song.getTitle(),song.getArtist(),song.getPath(),playlistName,3)){
                                               Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_remove, Toast.LENGTH_SHORT);
                                               toast.setGravity(Gravity.CENTER, 0, 0);
                                               toast.show();
                                           }else{
                                               // Deletes by title within this playlist, then drops
                                               // the row at the position captured when it was
                                               // bound.
                                               PlaylistManager.getInstance(context).deleteTrack(song.getTitle(), playlistName);
                                               items.remove(position);
                                               // Neither empty case notifies the adapter; both hand
                                               // over to onPlaylistEmpty, and a single remaining
                                               // entry is removed first so the list is left empty.
                                               if(items.size() == 0){
                                                    listener.onPlaylistEmpty();
                                               }else if(items.size() == 1){
                                                   items.remove(0);
                                                   listener.onPlaylistEmpty();
                                               }else{
                                                   // With two or more entries left, the ad entries go
                                                   // through AppUtils.cleanAndInsertAds and every row
                                                   // is rebound against the shortened list.
                                                   AppUtils.cleanAndInsertAds(items);
                                                   notifyDataSetChanged();
                                               }
                                           }
                                       }
                                   }
        );

    }

}
