/*
 * Binds a list that mixes songs and native ad views to a RecyclerView, and runs the actions
 * reached from each song row's more button. When the footer flag is set, adapter position 0 is the
 * footer row and each list index is the adapter position minus one. getItemCount, getItemViewType,
 * onBindViewHolder and the more-button handler all apply this same shift. The more popup leads to
 * adding the song to a playlist or to favorites, renaming it and deleting it; delete and rename
 * also update SongLoader data and mark MainActivity tabs dirty. The context must be a
 * MainActivity, because several paths cast it.
 */
package com.garmerex.offline.mp3.music.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.garmerex.offline.mp3.music.activities.SongToPlaylistActivity;
import com.garmerex.offline.mp3.music.model.MediaItemFactory;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.storage.FileDeleter;
import com.garmerex.offline.mp3.music.storage.SongLoader;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs list holds both Song objects and NativeExpressAdView objects, and each bind casts the
 * item by its view type. mode is compared with AppStore key 1 to mark the playing row, and it
 * picks the tabs that refreshTabs marks.
 */
public class SongAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Display mode
    private int mode;
    // List of songs
    private List<Object> songs;
    // display footer view
    private boolean footerShown = false;
    // Activity context
    private Context context;
    // Popup windows to show more options
    private PopupWindow morePopup;

    /**
     * When this is null, footer clicks are ignored.
     */
    private OnFooterClickListener listener;

    /**
     * Holder for the footer row; its onClick passes the clicked view to listener when one is set.
     */
    public class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public FooterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onClick(View view) {
            if (listener != null){
                listener.onFooterClick(view);
            }
        }
    }


    /**
     * Holds the native_ads_layout row; the ad view itself is attached at bind time, not when the
     * holder is created.
     */
    protected static class AdHolder extends RecyclerView.ViewHolder {
        public AdHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Every count and position method reads this flag, but setting it does not notify the
     * RecyclerView, so the caller has to refresh the adapter for rows to match.
     */
    public void setFooterShown(boolean footerShown){
        this.footerShown = footerShown;
    }

    /**
     * Callback for footer taps, called from FooterHolder.onClick.
     */
    public interface OnFooterClickListener{
        void onFooterClick(View view);
    }

    /**
     * Constructor.
     *
     * @param context Activity context.
     * @param songs   List of songs.
     * @param mode    Display mode.
     */
    public SongAdapter2(Context context, List<Object> songs, int mode) {
        // Keeps the caller's list itself, not a copy, so the removal in confirmDelete also changes
        // the caller's list.
        this.songs = songs;
        this.context = context;
        this.mode = mode;
    }

    /**
     * Refresh tabs.
     */
    private void refreshTabs() {
        // For modes 0 to 2, marks that mode's tab and all other tabs dirty on MainActivity,
        // passing mode itself, so mode 1 calls markTabDirty(1) and markOtherTabsDirty(1); any
        // other mode marks nothing.
        if (mode == 0) {
            ((MainActivity) this.context).markTabDirty(0);
            ((MainActivity) this.context).markOtherTabsDirty(0);
        } else if (mode == 1) {
            ((MainActivity) this.context).markTabDirty(1);
            ((MainActivity) this.context).markOtherTabsDirty(1);
        } else if (mode == 2) {
            ((MainActivity) this.context).markTabDirty(2);
            ((MainActivity) this.context).markOtherTabsDirty(2);
        }
    }

    /**
     * Display popup with more options for the selected song.
     *
     * @param caller   Caller this popup.
     * @param selected Selected song.
     * @param position Selected position.
     */
    private void showMorePopup(View caller, final Song selected, final int position) {

        // Dismiss the previous popup
        if (morePopup != null) {
            // Dismissing the old popup runs its dismiss listener, which clears AppStore key 4
            // before the new popup is stored there.
            morePopup.dismiss();
        }

        View popupView = LayoutInflater.from(this.context).inflate(R.layout.popup_more_song, null);
        morePopup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Touches outside the popup dismiss it, which fires the dismiss listener set at the end of
        // this method.
        morePopup.setOutsideTouchable(true);
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Keep a reference to the popup while it is shown
        if (mode != 0)
        AppStore.getInstance().put(4, morePopup);

        // Only one of the two arrows is shown, chosen below by where the row sits on screen, so
        // that it points at the row.
        ImageView arrowUp = (ImageView) popupView.findViewById(R.id.pw_song_arrow_up);
        ImageView arrowDown = (ImageView) popupView.findViewById(R.id.pw_song_arrow_down);

        // Get position of view on the screen.
        int location[] = new int[2];
        caller.getLocationOnScreen(location);
        // anchorRect holds the caller's bounds in screen coordinates, the same frame as the
        // showAtLocation offsets and displayMetrics.heightPixels.
        Rect anchorRect = new Rect(location[0], location[1], location[0] + caller.getWidth(), location[1] + caller.getHeight());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // threshold is four times the single-item popup dimension; for example, an item dimension
        // of 48px gives 192px.
        int threshold = (int) this.context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item) * 4;

        // arrowMargin is used in both placements below to shift the popup toward the row.
        int arrowMargin = (int) this.context.getResources().getDimension(R.dimen.dp_popup_arrow);

        // A row whose top is less than threshold plus its own height from the screen top opens the
        // popup below itself with the up arrow. For example, threshold 192, row height 48 and top
        // 200 give 200 < 240, so it opens below.
        if (anchorRect.top < threshold + caller.getHeight()) {
            // With right gravity the x offset counts from the screen's right edge, so the popup's
            // right edge sits half the button width in from it.
            arrowDown.setVisibility(View.GONE);
            arrowUp.setVisibility(View.VISIBLE);

            // With top gravity, the popup starts arrowMargin above the anchor's bottom edge. This
            // lets the arrow overlap the row.
            morePopup.showAtLocation(caller, Gravity.TOP | Gravity.RIGHT, caller.getWidth() / 2, anchorRect.bottom - arrowMargin);
        } else {
            // Otherwise the popup opens above the row, with the down arrow pointing at it.
            arrowDown.setVisibility(View.VISIBLE);
            arrowUp.setVisibility(View.GONE);

            // With bottom gravity, the y offset is measured from the screen bottom. So the popup's
            // bottom edge sits arrowMargin below the anchor's top. For example, height 1920, top
            // 1000 and margin 20 give an offset of 900.
            morePopup.showAtLocation(caller, Gravity.BOTTOM | Gravity.RIGHT, caller.getWidth() / 2, displayMetrics.heightPixels - anchorRect.top - arrowMargin);
        }

        LinearLayout addToPlaylistButton = ((LinearLayout) popupView.findViewById(R.id.pw_song_add_playlist));
        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(Animations.fadeAnimation);
                morePopup.dismiss();
                Intent addToPlaylistIntent = new Intent(context, SongToPlaylistActivity.class);

                // Send a copy of the selected song
                Song selectedCopy = new Song(selected.getId(), selected.getTitle(), selected.getArtist(), selected.getAlbum(), selected.getDuration(), selected.getPath());
                // The receiving activity has to read the song under this same SELECTED_SONG key.
                addToPlaylistIntent.putExtra("SELECTED_SONG", selectedCopy);
                context.startActivity(addToPlaylistIntent);
            }
        });
        ((LinearLayout) popupView.findViewById(R.id.pw_song_add_favorite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(Animations.fadeAnimation);
                morePopup.dismiss();
                // Runs after the popup is dismissed; addToFavorites marks the playlist and
                // favorite tabs dirty itself.
                addToFavorites(selected);
            }
        });
        ((LinearLayout) popupView.findViewById(R.id.pw_song_rename)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(Animations.fadeAnimation);
                morePopup.dismiss();
                // When SongLoader reports this song as the one playing, the rename is refused with
                // a centered toast; otherwise the rename dialog opens.
                if (SongLoader.isPlaying(selected.getTitle(), selected.getArtist(), selected.getPath(), "", 0)) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_rename, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    showRenameDialog(selected);
                }
            }
        });
        ((LinearLayout) popupView.findViewById(R.id.pw_song_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(Animations.fadeAnimation);
                morePopup.dismiss();
                // This is the same playing check as rename, so deletion only reaches the
                // confirmation dialog for a song that is not playing. position is already the list
                // index, not the adapter position.
                if (SongLoader.isPlaying(selected.getTitle(), selected.getArtist(), selected.getPath(), "", 0)) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_delete, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    confirmDelete(selected, position);
                }
            }
        });
        morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Removes key 4 under the same mode condition as the put above, so AppStore holds
                // the popup only while it is shown.
                if (mode != 0)
                AppStore.getInstance().remove(4);
            }
        });

    }

    /**
     * Add selected song to favorites.
     *
     * @param selected Selected song.
     */
    private void addToFavorites(Song selected) {
        // Create favorites playlist if it doesn't exist
        if (PlaylistManager.getInstance(this.context).getPlaylist("Favorites") == null) {
            // Looks up the fixed name Favorites and creates it on first use, so addTracks below
            // finds a playlist by that name.
            PlaylistManager.getInstance(this.context).createPlaylist("Favorites");
        }

        // Add song to Favorites playlist
        List<Song> tobeAdded = new ArrayList<>();
        // addTracks takes a list, so the single song is wrapped in a one-item list.
        tobeAdded.add(selected);
        PlaylistManager.getInstance(this.context).addTracks(tobeAdded, "Favorites");

        // Popup toast notification
        Toast toast = Toast.makeText(this.context, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // Mark the playlists and favorite tabs to be dirty to refresh
        ((MainActivity) this.context).markTabDirty(3);
        ((MainActivity) this.context).markTabDirty(4);
    }

    /**
     * Confirm delete song.
     *
     * @param source   Selected song.
     * @param position Position of the song.
     */
    private void confirmDelete(final Song source, final int position) {
        // Show popup to confirm delete song
        new android.support.v7.app.AlertDialog.Builder(context).setMessage(R.string.confirm_delete_song).setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
            // Runs only on yes. The deletion result only picks the toast; the song is removed from
            // the stored list, the media store and this adapter even when the file deletion fails.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Delete song file
                boolean deleted = FileDeleter.deleteSong(context, source);

                // Remove song from storage
                List<Song> updatedAllSongs = (List<Song>) AppStore.getInstance().get(0);
                // AppStore key 0 holds the full song list, which is edited in place here and then
                // put back under the same key.
                SongLoader.removeSong(source, updatedAllSongs);
                AppStore.getInstance().put(0, updatedAllSongs);
                SongLoader.removeFromMediaStore(context, source.getPath());

                // Remove from list and update UI
                songs.remove(position);
                // A full rebind is needed because each more-button listener captured its bind-time
                // position, and every row after the removed one has shifted.
                notifyDataSetChanged();
                // Marks the other tabs dirty so that they reload without the deleted song.
                refreshTabs();

                if (deleted) {
                    Toast.makeText(context, R.string.msg_delete_song_ok, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.msg_delete_song_failed, Toast.LENGTH_SHORT).show();
                }

            }
        }).setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            // Nothing to do here, because an AlertDialog closes by itself when one of its buttons
            // is pressed.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).create().show();
    }

    /**
     * Check if the title exist in song list.
     *
     * @param title Title to rename.
     * @return Returns true if the title exists, otherwise false.
     */
    private boolean containsTitle(String title) {
        // Runs a linear, case-sensitive scan of the shown list. Ad items fail the Song cast and
        // are skipped by the empty catch. The song being renamed is in this list too, so saving
        // its current title unchanged is reported as existing.
        for (int i = 0; i < songs.size(); i++) {
            try {
                if (title.equals(((Song)songs.get(i)).getTitle())) {
                    return true;
                }
            } catch (Exception e) {

            }

        }
        return false;

    }

    /**
     * Display popup to rename file.
     *
     * @param selected Selected song.
     */
    private void showRenameDialog(final Song selected) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.context);
        builder.setTitle(R.string.rename_song);

        // The field is filled with the current title and focused, and the keyboard is forced open
        // below; both buttons and the dismiss listener hide it again.
        final EditText newName = new EditText(this.context);
        newName.setInputType(InputType.TYPE_CLASS_TEXT);
        newName.setText(selected.getTitle());
        newName.setSingleLine();
        newName.setPadding(50, 20, 20, 20);
        newName.requestFocus();

        final InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(newName);
        builder.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The checks run in the order empty, invalid characters, duplicate title, and the
                // first failure shows its toast and stops. The dialog still closes after Save in
                // every case, so a rejected name has to be entered again from the popup.
                String inputText = newName.getText().toString();
                if (inputText.isEmpty()) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!isValidName(inputText)) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_name_invalid, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (containsTitle(inputText)) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_name_exist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Title and artist are read before renameSong, which receives the song object,
                    // so updateRenamedSong gets the values from before the rename.
                    final String oldTitle = selected.getTitle();
                    final String oldArtist = selected.getArtist();

                    // Only the toast depends on the file rename result; updateRenamedSong and
                    // refreshTabs run whether it succeeded or failed.
                    if (FileDeleter.renameSong(context, selected, inputText)) {
                        Toast.makeText(context, R.string.msg_rename_song_ok, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(context, R.string.msg_rename_song_failed, Toast.LENGTH_SHORT).show();

                    SongLoader.updateRenamedSong(context, oldTitle, oldArtist, selected);
                    refreshTabs();
                }
                // Hides the keyboard after every Save outcome, valid or not.
                imm.hideSoftInputFromWindow(newName.getWindowToken(), 0);
            }
        });

        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                imm.hideSoftInputFromWindow(newName.getWindowToken(), 0);
                dialogInterface.cancel();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs on every dismissal of the dialog and closes the keyboard again through
                // AppUtils.
                AppUtils.toggleKeyboard((MainActivity) context, false);
            }
        });
        builder.show();

    }

    /**
     * Get if the string is a valid file name.
     *
     * @param name String to check.
     * @return True if it is a valid file name.
     */
    private boolean isValidName(String name) {
        // Any one of these characters rejects the name, so "a/b" or "what?" fail. An empty name
        // passes here, but the Save handler rejects it earlier.
        String invalidCharacters = "?:\"*|/\\<>";
        for (int i = 0; i < name.length(); i++) {
            if (invalidCharacters.indexOf(name.charAt(i)) > -1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows. The footer adds one row, so an empty list with the footer
        // shows only the footer, and 5 items with the footer give 6 rows.
        if (songs == null)
            return 0;
        else if (songs.size() == 0 && footerShown)
            return 1;
        else
            return footerShown ? songs.size() + 1 : songs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is row 0, not the last row. Other positions are shifted down by one before
        // the item is read, so adapter position 3 reads songs index 2.
        if (position == 0 && footerShown)
            return 10;
        else {
            if (footerShown)
                position--;
            // onCreateViewHolder turns type 1 into an ad row, and any type other than 1 or 10 into
            // a song row.
            return AppUtils.viewTypeAt(songs, position);
        }
    }

       @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            // The footer row has nothing to bind, so type 10 returns here while the footer is
            // shown.
            case 10:
                if (!footerShown)
                    break;
                return;
        }
        // Load native advertise
        if (viewType == 1 || viewType == 10) {
            // For ad rows, the list item is the NativeExpressAdView itself, and it is moved into
            // this row's container.
            ViewGroup viewGroup = ((ViewGroup) ((AdHolder) viewHolder).itemView);
            ViewGroup adContainer = (ViewGroup) viewGroup.findViewById(R.id.ll_ads_container);

            // Clearing first keeps a recycled row from still holding an earlier ad.
            adContainer.removeAllViews();
            NativeExpressAdView adView;
            if (footerShown) {
                adView = (NativeExpressAdView) songs.get(position - 1);
            } else {
                adView = (NativeExpressAdView) songs.get(position);
            }
            // A View can have only one parent, and this ad may still sit in another row, so it is
            // detached before addView, which would otherwise throw.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
           adContainer.addView(adView);
        } else {
            // Get view holder
            SongHolder holder = (SongHolder) viewHolder;

            // Get current song
            Song current;
            // Applies the same footer shift as getItemViewType.
            if (footerShown)
                current = (Song) songs.get(position - 1);
            else
                current = (Song) songs.get(position);

            // A song without a loaded bitmap gets its artwork through Glide from getArtworkUri,
            // with the default image shown while loading and on error.
            if (current.getArtwork() == null) {
                // Set image for avatar
                Glide.with(this.context)
                        .load(current.getArtworkUri())
                        .placeholder(R.drawable.ic_img_song_default)
                        .error(R.drawable.ic_img_song_default).into(holder.avatar);
            } else {
                // Ends a load an earlier song of a recycled row started.
                Glide.clear(holder.avatar);
                holder.avatar.setImageBitmap(current.getArtwork());
            }

            // Set song title param
            holder.title.setText(current.getTitle());
            // Set song artist
            holder.artist.setText(current.getArtist());
            // Set song length
            holder.duration.setText(AppUtils.formatDurationText(current.getDuration()));
            // Show playing indicator if song is being played
            holder.idleIcon.setImageResource(R.drawable.music_wave);
            // AppStore key 2 holds the current media item and key 1 a mode value. The row counts
            // as current only if that value equals this adapter's mode and the title, artist and
            // path all match.
            MediaItemFactory factory = (MediaItemFactory) AppStore.getInstance().get(2);
            if ((int) AppStore.getInstance().get(1) == mode && current.getTitle().equals(factory.getTitle()) &&
                    current.getArtist().equals(factory.getArtist()) &&
                    current.getPath().equals(factory.getPath())) {
                holder.playingIcon.setVisibility(View.VISIBLE);
                holder.idleIcon.setVisibility(View.GONE);
                holder.pauseIcon.setVisibility(View.GONE);

                // A playing item shows the animated wave GIF, a paused one the static active wave,
                // and a row that is not current shows only the idle icon.
                if (factory.isPlaying()) {
                    holder.pauseIcon.setVisibility(View.GONE);
                    holder.idleIcon.setVisibility(View.GONE);
                    holder.playingIcon.setContentDescription("Gif");
                    Glide.with(this.context).load(R.raw.wave).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().dontTransform().into(holder.playingIcon);
                } else {
                    holder.pauseIcon.setVisibility(View.VISIBLE);
                    holder.playingIcon.setVisibility(View.GONE);
                    holder.idleIcon.setVisibility(View.GONE);
                    holder.pauseIcon.setImageResource(R.drawable.music_wave_active);
                }

            } else {
                holder.playingIcon.setVisibility(View.GONE);
                holder.pauseIcon.setVisibility(View.GONE);
                holder.idleIcon.setVisibility(View.VISIBLE);
            }
            // Handle click event for more button
            final Song clicked = current;
            // The listener captures this bind's position, which stays valid only until the list
            // changes; the notifyDataSetChanged after a delete rebinds rows with their new
            // positions.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(Animations.fadeAnimation);
                    // The footer shift is removed here, so showMorePopup and confirmDelete receive
                    // the index into songs.
                    if (footerShown)
                        showMorePopup(view, clicked, position - 1);
                    else
                        showMorePopup(view, clicked, position);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Type 10 gets the footer layout, 1 the native ad layout, and every other type the song
        // layout, so the returned holder is not null.
        if (viewType == 10){
            // Inflate the footer layout
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            holder = new FooterHolder(footerView);
        } else {
            switch (viewType) {

                case 1:
                    // Inflate the native ad layout
                    View nativeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_layout, parent, false);
                    holder = new AdHolder(nativeView);
                    break;
                default:
                    // Inflate the song item layout
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
                    holder = new SongHolder(view);
                    break;
            }
        }
        return holder;
    }

    /**
     * View holder.
     */
    static class SongHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView title;
        TextView artist;
        TextView duration;
        ImageView playingIcon;
        ImageButton moreButton;
        ImageView pauseIcon;
        ImageView idleIcon;

        /**
         * Constructor.
         *
         * @param itemView -> View
         */
        public SongHolder(View itemView) {
            // Looks up the row's child views once, so binding does not repeat findViewById.
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.iv_item_song_avatar);
            title = (TextView) itemView.findViewById(R.id.tv_item_song_title);
            artist = (TextView) itemView.findViewById(R.id.tv_item_song_artist);
            duration = (TextView) itemView.findViewById(R.id.tv_item_song_duration);
            playingIcon = (ImageView) itemView.findViewById(R.id.iv_item_song_playing_1);
            moreButton = (ImageButton) itemView.findViewById(R.id.ib_item_song_more);
            pauseIcon = (ImageView) itemView.findViewById(R.id.iv_item_song_pause);
            idleIcon = (ImageView) itemView.findViewById(R.id.iv_item_nomal);
        }
    }
}
