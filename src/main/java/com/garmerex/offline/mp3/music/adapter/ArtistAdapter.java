/*
 * Feeds a RecyclerView from a mixed list: entries whose view type is 1 are NativeExpressAdView
 * objects placed into an ad row, and all other entries are Artist objects shown with artwork, name
 * and album and song counts. The counts are worked out again on every bind by asking SongLoader
 * for the artist's songs. Each row's more button opens a popup above or below the button. Its
 * delete action stops if a song by the artist is playing; otherwise it asks for confirmation, then
 * deletes the files, updates the song list stored in AppStore slot 0, changes this adapter's list
 * and marks MainActivity tabs dirty.
 */
package com.garmerex.offline.mp3.music.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.MainActivity;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.storage.FileDeleter;
import com.garmerex.offline.mp3.music.storage.SongLoader;
import com.garmerex.offline.mp3.music.model.Artist;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be a MainActivity, because the popup and delete code cast it to reach the window
     * manager and the tab dirty flags.
     */
    private Context context;
    /**
     * Holds the last popup opened so the next tap can dismiss it first, which keeps only one popup
     * on screen; null until the first tap.
     */
    private PopupWindow popupWindow;
    /**
     * The caller's list itself is kept, so the removals in confirmDeleteArtist also change the
     * caller's list.
     */
    private List<Object> items;

    static class ArtistViewHolder extends RecyclerView.ViewHolder {

        ImageView artistArt;
        TextView artistName;
        TextView artistInfo;
        ImageButton moreButton;

        public ArtistViewHolder(View itemView) {

            super(itemView);

            this.artistArt = (ImageView) itemView.findViewById(R.id.iv_item_artist_art);
            this.artistName = (TextView) itemView.findViewById(R.id.tv_item_artist_name);
            this.artistInfo = (TextView) itemView.findViewById(R.id.tv_item_artist_info);
            this.moreButton = (ImageButton) itemView.findViewById(R.id.ib_item_artist_more);
        }
    }

    protected static class ArtistAdViewHolder extends RecyclerView.ViewHolder {

        public ArtistAdViewHolder(View view) {
            super(view);
        }
    }

    public ArtistAdapter(Context context, List<Object> items) {

        this.items = items;
        this.context = context;
    }

    /**
     * Counts distinct album names among the artist's songs, using a linear contains check per
     * song; for albums A, B, A the list becomes [A, B] and 2 is returned.
     */
    private int countAlbums(String artist) {

        List<String> albums = new ArrayList<>();
        List<Song> songs = SongLoader.getSongsByArtist(artist);

        for (int i = 0; i < songs.size(); i++) {

            Song song = songs.get(i);

            if (!albums.contains(song.getAlbum())) {
                albums.add(song.getAlbum());
            }
        }

        return albums.size();
    }

    /**
     * Builds a fresh popup for each tap, works out the anchor's screen rectangle, and shows the
     * popup under the anchor with the up arrow or above it with the down arrow, then wires the
     * delete entry.
     */
    private void showArtistPopup(View view, final Artist artist, final int position) {

        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        View layout = LayoutInflater.from(context).inflate(R.layout.popup_more_artist, null);

        popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final ImageView arrowUp = (ImageView) layout.findViewById(R.id.pw_artist_arrow_up);
        final ImageView arrowDown = (ImageView) layout.findViewById(R.id.pw_artist_arrow_down);

        int[] location = new int[2];

        view.getLocationOnScreen(location);

        // Screen coordinates of the tapped button, used to decide which side the popup opens on.
        Rect anchorRect = new Rect();
        anchorRect.left = location[0];
        anchorRect.top = location[1];
        anchorRect.right = anchorRect.left + view.getWidth();
        anchorRect.bottom = anchorRect.top + view.getHeight();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int popupThreshold = (int) context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
        int arrowDimen = (int) context.getResources().getDimension(R.dimen.dp_popup_arrow);

        // Too close to the top for the popup to fit above, so it opens below: y is measured from
        // the top edge and the arrow overlaps the button bottom by arrowDimen.
        if (anchorRect.top < popupThreshold + view.getHeight()) {

            arrowDown.setVisibility(View.GONE);
            arrowUp.setVisibility(View.VISIBLE);

            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT,
                    view.getWidth() / 2, anchorRect.bottom - arrowDimen);
        } else {

            arrowDown.setVisibility(View.VISIBLE);
            arrowUp.setVisibility(View.GONE);

            // With BOTTOM gravity, y is the distance from the screen's bottom edge; for a 1920
            // pixel screen, anchor top 1500 and arrowDimen 20, the popup's bottom sits 400 pixels
            // up. In both branches x is half the button width, measured from the right edge.
            popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT,
                    view.getWidth() / 2,
                    displayMetrics.heightPixels - anchorRect.top - arrowDimen);
        }

        LinearLayout deleteArtist = (LinearLayout) layout.findViewById(R.id.pw_artist_delete);

        deleteArtist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                v.startAnimation(Animations.fadeAnimation);
                popupWindow.dismiss();

                List<Song> songs = SongLoader.getSongsByArtist(artist.getName());
                boolean isPlaying = false;

                // Stops at the first song that SongLoader reports as playing; one match is enough
                // to block the whole delete.
                for (int i = 0; i < songs.size(); i++) {

                    Song song = songs.get(i);

                    if (SongLoader.isPlaying(song.getTitle(), song.getArtist(), song.getPath(), "", 2)) {

                        isPlaying = true;
                        break;
                    }
                }

                if (isPlaying) {

                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_delete_artist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } else {

                    // Deletion only happens after the user accepts the dialog.
                    confirmDeleteArtist(artist, position);
                }
            }
        });
    }

    /**
     * On Yes, deletes each song file and removes each song from the shared list, updates this
     * adapter's list, stores the shared list back and removes the paths from the MediaStore; No
     * does nothing.
     */
    private void confirmDeleteArtist(final Artist artist, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.confirm_delete_artist).setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                List<Song> songs = SongLoader.getSongsByArtist(artist.getName());
                List<Song> allSongs = (List<Song>) AppStore.getInstance().get(0);

                // Starts false when the artist has no songs, so an empty artist reports failure;
                // otherwise any single failed delete turns the result false.
                boolean deleted = !songs.isEmpty();

                for (int i = 0; i < songs.size(); i++) {

                    // The final toast reports success only when every file was deleted.
                    deleted &= FileDeleter.deleteSong(context, songs.get(i));

                    // The song is removed from the in-memory list even when the file delete
                    // failed.
                    SongLoader.removeSong(songs.get(i), allSongs);
                }

                // Uses the position that was bound when the row's button listener was set.
                items.remove(position);
                // With nothing left, tab 2 is marked dirty and no notify call is made here.
                if (items.size() == 0) {
                    ((MainActivity) context).markTabDirty(2);
                } else if (items.size() == 1) {
                    // When exactly one entry remains after the removal, that entry is removed too,
                    // leaving the list empty.
                    items.remove(0);
                    ((MainActivity) context).markTabDirty(2);
                } else {
                    // With two or more entries left, the list goes through
                    // AppUtils.cleanAndInsertAds and the whole RecyclerView is redrawn.
                    AppUtils.cleanAndInsertAds(items);
                    notifyDataSetChanged();
                }

                //store the updated song list
                AppStore.getInstance().put(0, allSongs);

                ((MainActivity) context).markOtherTabsDirty(2);

                // MediaStore rows are removed only after the in-memory lists and tabs have been
                // updated.
                for (int i = 0; i < songs.size(); i++) {
                    SongLoader.removeFromMediaStore(context, songs.get(i).getPath());
                }

                if (deleted) {
                    Toast.makeText(context, R.string.msg_delete_artist_ok, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.msg_delete_artist_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        builder.create().show();
    }

    /**
     * Queries SongLoader again on each call; nothing is cached between binds.
     */
    private int countSongs(String artist) {

        return SongLoader.getSongsByArtist(artist).size();
    }

    @Override
    public int getItemViewType(int position) {

        // Type 1 is treated as an ad row in both bind and create; every other value gets an artist
        // row.
        return AppUtils.viewTypeAt(items, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);

        switch (viewType) {

            case 1:

                ArtistAdViewHolder adViewHolder = (ArtistAdViewHolder) holder;

                ViewGroup adContainer = (ViewGroup) adViewHolder.itemView;

                // The recycled container may still hold the ad from an earlier position, so it is
                // emptied first.
                adContainer.removeAllViews();

                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);

                // A View can have only one parent, so the ad is detached from its earlier row
                // before addView, which would otherwise throw.
                if (adView.getParent() != null) {

                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                adContainer.addView(adView);

                break;

            default:

                ArtistViewHolder artistHolder = (ArtistViewHolder) holder;
                final Artist artist = (Artist) items.get(position);

                Glide.with(context)
                        .load(artist.getAlbumArtUri())
                        .placeholder(R.drawable.ic_img_artist_default)
                        .error(R.drawable.ic_img_artist_default)
                        .into(artistHolder.artistArt);

                artistHolder.artistName.setText(artist.getName());

                int albumCount = countAlbums(artist.getName());
                String albumInfo = albumCount + " ";

                // Zero and one both take the singular string, so 0 albums shows as "0 " plus the
                // info_album_one text.
                if (albumCount <= 1) {

                    albumInfo += context.getResources().getString(R.string.info_album_one);

                } else {

                    albumInfo += context.getResources().getString(R.string.info_album_multi);
                }

                int songCount = countSongs(artist.getName());
                String songInfo = songCount + " ";

                if (songCount <= 1) {

                    songInfo += context.getResources().getString(R.string.info_song_one);

                } else {

                    songInfo += context.getResources().getString(R.string.info_song_multi);
                }

                artistHolder.artistInfo.setText(albumInfo + ", " + songInfo);

                // Captured for the listener; the popup and delete use this value, not the row's
                // current adapter position.
                final int boundPosition = position;
                artistHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        view.startAnimation(Animations.fadeAnimation);
                        showArtistPopup(view, artist, boundPosition);
                    }
                });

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
                        .inflate(R.layout.native_ads_layout, parent, false);

                holder = new ArtistAdViewHolder(itemView);

                break;

            default:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_artist, parent, false);

                holder = new ArtistViewHolder(itemView);

                break;
        }

        return holder;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever entries are removed or shifted.
        return position;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }
}
