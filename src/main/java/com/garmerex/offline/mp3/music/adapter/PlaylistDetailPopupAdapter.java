/*
 * Drives the playlist list inside the popup playlist view: Song and NativeExpressAdView entries
 * share one list and are split by AppUtils.viewTypeAt. Song rows get artwork, text, duration and a
 * playing marker drawn from AppStore keys 1 and 2. A row's more button opens a menu whose
 * PopupWindow sits under AppStore key 4 from creation until it is dismissed. The menu's remove
 * action deletes the track through PlaylistManager and edits the shared list. It then either calls
 * the AppSettings listener's onPlaylistEmpty or rebuilds the ad entries and rebinds everything.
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
import com.garmerex.offline.mp3.music.playlist.AppSettings;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.storage.SongLoader;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

/**
 * Same as the playlist detail adapter, but used in the popup playlist view: it records its open
 * menu in AppStore.
 */
public class PlaylistDetailPopupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be a MainActivity, because showPopupMenu casts it to read display metrics; also used
     * for inflating, Glide and resources.
     */
    private Context context;
    /**
     * Receives onPlaylistEmpty once a removal leaves nothing to show.
     */
    private AppSettings listener;
    /**
     * Holds the caller's own list, so removals here are seen by the caller; entries are Song or
     * NativeExpressAdView.
     */
    private List<Object> items;
    /**
     * The latest menu; dismissed before a new one is built, so only one is open per adapter.
     */
    private PopupWindow popupWindow;
    /**
     * Compared with the current song's playlist name and passed to the delete and isPlaying calls.
     */
    private String playlistName;

    public PlaylistDetailPopupAdapter(Context context, AppSettings listener, List<Object> items,String playlistName) {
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
        // Casts in binding and view creation depend on type 1 meaning a NativeExpressAdView entry;
        // any other type is bound as a Song.
        return AppUtils.viewTypeAt(items,position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
                PopupNativeAdViewHolder nativeAdViewHolder = (PopupNativeAdViewHolder) holder;
                ViewGroup nativeAdLayout = (ViewGroup) nativeAdViewHolder.itemView;
                // Empties the reused ad container so it holds only this position's ad.
                nativeAdLayout.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);
                // A view can belong to only one parent, and addView throws IllegalStateException
                // otherwise, so an ad still attached to an earlier row is detached first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                nativeAdLayout.addView(adView);
                break;
            default:
                PopupSongViewHolder songViewHolder = (PopupSongViewHolder) holder;
                final Song song = (Song) items.get(position);
                // A song with a bitmap already loaded uses it directly; otherwise the artwork is
                // loaded through Glide with the default image as fallback.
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
                // AppStore key 2 must hold a MediaItemFactory and key 1 an Integer when rows bind;
                // the int cast unboxes it.
                int currentTab = (int) AppStore.getInstance().get(1);
                // The marker checks tab 3, like removal below; the song must also match on title,
                // artist, path and playlist name.
                if (currentTab == 3
                        && song.getTitle().equals(currentSong.getTitle())
                        && song.getArtist().equals(currentSong.getArtist())
                        && song.getPath().equals(currentSong.getPath())
                        && playlistName.equals(currentSong.getPlaylistName())) {
                    songViewHolder.playingIcon.setVisibility(View.VISIBLE);
                    // Animated GIF while playing, still image while paused; dontAnimate and
                    // dontTransform stop Glide from cross-fading or resizing the GIF.
                    if (currentSong.isPlaying()) {
                        songViewHolder.playingIcon.setContentDescription("Gif");
                        Glide.with(context).load(R.raw.playing_icon).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().dontTransform().into(songViewHolder.playingIcon);
                    } else {
                        songViewHolder.playingIcon.setImageResource(R.drawable.music2);
                    }
                } else {
                    // GONE hides a marker left on a recycled row by an earlier song.
                    songViewHolder.playingIcon.setVisibility(View.GONE);
                }
                // Captures this bind's song and position for the menu; a later full rebind
                // replaces them.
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
        // Type 1 gets the ad container layout; every other type gets the playlist song row.
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 1:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_layout, parent, false);
                holder =  new PopupNativeAdViewHolder(v);
                break;
            default:
                View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_detail, parent, false);
                holder = new PopupSongViewHolder(itemLayoutView);
                break;
        }
        return holder;
    }

    /**
     * Holds the song row's child views so binding avoids repeated lookups.
     */
    static class PopupSongViewHolder extends RecyclerView.ViewHolder{
        ImageView avatar;
        TextView title;
        TextView artist;
        TextView duration;
        ImageView playingIcon;
        ImageButton moreButton;
        public PopupSongViewHolder(View view) {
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
     * Needs no cached views: the ad is inserted into itemView when bound.
     */
    protected static class PopupNativeAdViewHolder extends RecyclerView.ViewHolder {
        public PopupNativeAdViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Builds and shows the row menu beside the clicked more button; position is the row's index at
     * bind time.
     */
    private void showPopupMenu(View anchor,final Song song,final int position){
        // init popup window
        if(popupWindow != null){
            // Dismissing runs the old window's dismiss listener, which clears key 4 before the new
            // window is stored there.
            popupWindow.dismiss();
        }
        // No parent is given because the layout goes into a PopupWindow, not the list.
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_more_pl_detail,null);
        popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a background set, outside touches dismiss the window; the transparent drawable
        // leaves only the layout's look.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Stored before showing; the dismiss listener set below removes it, so key 4 refers to
        // this menu only while it is open.
        AppStore.getInstance().put(4, popupWindow);
        ImageView imgArrowUp = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_up);
        ImageView imgArrowDown = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_down);
        int location[] = new int[2];
        // Anchor's screen position, turned into a rectangle that decides whether the menu fits
        // above it.
        anchor.getLocationOnScreen(location);
        Rect anchorRect =  new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                + anchor.getHeight());
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // getDimension returns pixels as a float; the casts truncate.
        int popupHeightOneItem = (int) context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
        int dpArrow = (int) context.getResources().getDimension(R.dimen.dp_popup_arrow);
        // Example: a 60 px anchor at top 120 with a 200 px threshold gives 120 < 260, so the menu
        // opens below with the up arrow, its top at 180 minus dpArrow.
        if(anchorRect.top < popupHeightOneItem + anchor.getHeight()){
            imgArrowDown.setVisibility(View.GONE);
            imgArrowUp.setVisibility(View.VISIBLE);
            // RIGHT gravity measures x from the screen's right edge; the offset is half the
            // anchor's width.
            popupWindow.showAtLocation(anchor,Gravity.TOP|Gravity.RIGHT,anchor.getWidth()/2,anchorRect.bottom - dpArrow);
        }else{
            imgArrowDown.setVisibility(View.VISIBLE);
            imgArrowUp.setVisibility(View.GONE);
            // BOTTOM gravity measures y up from the screen bottom: 1280 px height, anchor top 700
            // and dpArrow 8 give 572, putting the menu's bottom at 708, just over the anchor.
            popupWindow.showAtLocation(anchor,Gravity.BOTTOM|Gravity.RIGHT,anchor.getWidth()/2,metrics.heightPixels - anchorRect.top - dpArrow);
        }
        // set value for item in popup
        LinearLayout removeButton = (LinearLayout) popupView.findViewById(R.id.pw_pl_detail_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           view.startAnimation(Animations.fadeAnimation);
                                           // This dismissal also fires the listener below and
                                           // frees key 4.
                                           popupWindow.dismiss();
                                           // When SongLoader.isPlaying matches this song, playlist
                                           // and the value 3, a toast is the only effect.
                                           if(SongLoader.isPlaying(song.getTitle(),song.getArtist(),song.getPath(),playlistName,3)){
                                               Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_remove, Toast.LENGTH_SHORT);
                                               toast.setGravity(Gravity.CENTER, 0, 0);
                                               toast.show();
                                           }else{
                                               // Removes by title within this playlist, then drops
                                               // the row at the bind-time position.
                                               PlaylistManager.getInstance(context).deleteTrack(song.getTitle(), playlistName);
                                               items.remove(position);
                                               // Both empty outcomes skip adapter notification and
                                               // leave the list empty, removing a lone remaining
                                               // entry first, then call onPlaylistEmpty.
                                               if(items.size() == 0){
                                                   listener.onPlaylistEmpty();
                                               }else if(items.size() == 1){
                                                   items.remove(0);
                                                   listener.onPlaylistEmpty();
                                               }else{
                                                   // Two or more entries remain: ad entries are rebuilt
                                                   // by AppUtils.cleanAndInsertAds and all rows rebind.
                                                   AppUtils.cleanAndInsertAds(items);
                                                   notifyDataSetChanged();
                                               }
                                           }
                                       }
                                   }
        );
        // An outside touch, the remove button and a newer menu from this adapter all close the
        // window through dismiss, which runs this listener.
        popupWindow.setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        AppStore.getInstance().remove(4);
                    }
                }
        );

    }

}
