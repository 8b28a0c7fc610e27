/*
 * Shows a RecyclerView list that mixes playlist rows with native ad views, where the one
 * `playlists` list holds both `Playlist` objects and `NativeExpressAdView` objects, and
 * `AppUtils.viewTypeAt` decides which layout each position gets. Binding a playlist row fills in
 * its art, name and track count, and wires a more button that opens a popup anchored to that
 * button with rename and delete actions. Both actions first ask `isSongPlayingIn` whether a track
 * of that playlist is playing and refuse with a toast if so. Otherwise they open a dialog that
 * updates `PlaylistManager` storage first, then the in-memory list, then the adapter.
 */
package com.garmerex.offline.mp3.music.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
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

import com.bumptech.glide.Glide;
import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.MainActivity;
import com.garmerex.offline.mp3.music.storage.SongLoader;
import com.garmerex.offline.mp3.music.model.Playlist;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist.PlaylistPreviewFragment;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.ui.AppUtils;
import com.garmerex.offline.mp3.music.ui.Animations;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

/**
 * View type 1 marks an ad entry; any other value is treated as a playlist row and its list element
 * is cast to `Playlist`.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The menu popup currently shown, kept so that opening a new menu dismisses the old one and so
     * that the rename and delete listeners can close it.
     */
    private PopupWindow popupWindow;
    /**
     * The list object handed in by the caller, not a copy, so removals made by the delete dialog
     * change the caller's list as well.
     */
    private List<Object> playlists;
    /**
     * Cast to `MainActivity` when the popup is placed and when the rename dialog closes, so it
     * must be that activity.
     */
    private Context context;
    /**
     * Used only to call `showEmptyView` once a delete leaves at most one entry.
     */
    private PlaylistPreviewFragment changeListener;

    public PlaylistAdapter(Context context, PlaylistPreviewFragment listener, List<Object> playlists) {
        this.playlists = playlists;
        this.context = context;
        this.changeListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Type 1 gets an empty container from the ad layout that is filled at bind time; every
        // other type gets a playlist row.
        switch (viewType) {
            case 1: // ad item
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_layout, parent, false);
                viewHolder = new AdViewHolder(v);
                break;
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
                viewHolder = new PlaylistViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1: // ad item
                // The container is emptied and the ad view is detached from any earlier parent
                // before being added, because an Android view can have only one parent and
                // `addView` throws if it still has one.
                ViewGroup layout = (ViewGroup) ((AdViewHolder) holder).itemView;
                layout.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) playlists.get(position);
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                layout.addView(adView);
                break;
            default:
                PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;
                final Playlist playlist = (Playlist) playlists.get(position);

                // set playlist art
                if (playlist.getArtBitmap() == null) {
                    // Glide loads from the art path only when no bitmap is cached on the playlist;
                    // the same default image serves as both placeholder and error image, so a
                    // missing or unreadable path shows the default.
                    Glide.with(context).load(playlist.getArtPath())
                            .placeholder(R.drawable.ic_img_playlist_default)
                            .error(R.drawable.ic_img_playlist_default)
                            .into(playlistHolder.art);
                } else {
                    playlistHolder.art.setImageBitmap(playlist.getArtBitmap());
                }

                playlistHolder.name.setText(playlist.getName()); // set name
                // The count is read from `PlaylistManager` by playlist name on every bind, not
                // from the `Playlist` object; counts of 0 and 1 both take the singular string,
                // e.g. 0 gives "0 " plus that string.
                int songCount = PlaylistManager.getInstance(context).countTracks(playlist.getName());
                String info = songCount + " ";
                if (songCount <= 1)
                    info += context.getResources().getString(R.string.info_song_one);
                else
                    info += context.getResources().getString(R.string.info_song_multi);
                playlistHolder.info.setText(info);

                // more button click listener
                playlistHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(Animations.fadeAnimation);
                        // The bound `position` and `playlist` are captured here and later passed
                        // on to the rename and delete dialogs.
                        showPlaylistMenu(v, playlist, position);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Which entries count as ads is decided entirely by `AppUtils`; this adapter only relies
        // on type 1 meaning ad.
        return AppUtils.viewTypeAt(playlists, position);
    }

    /**
     * Fetches the playlist's tracks by name and stops at the first one that `SongLoader.isPlaying`
     * reports for this playlist; an empty playlist yields false.
     */
    private boolean isSongPlayingIn(String playlistName) {
        boolean result = false;

        List<Song> songs = PlaylistManager.getInstance(context).getTracks(playlistName);
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (SongLoader.isPlaying(song.getTitle(), song.getArtist(), song.getPath(), playlistName, 3)) {
                result = true;
                break;
            }
        }

        return result;
    }

    // Check whether a playlist with this name is already in the list
    private boolean playlistExists(String newPlaylistName) {
        boolean result = false;
        for (int i = 0; i < playlists.size(); i++) {
            // Ad entries fail the cast to `Playlist` and land in the catch block; matching is
            // exact and case-sensitive, so "Rock" and "rock" count as different names.
            try {
                String name = ((Playlist) playlists.get(i)).getName();
                if (newPlaylistName.equals(name)) {
                    result = true;
                    break;
                }
            } catch (Exception e) {
                // Skip the Ad item
            }
        }
        return result;
    }

    /**
     * Builds a fresh popup on each call and places it above or below the anchor depending on how
     * close the anchor is to the top of the screen.
     */
    private void showPlaylistMenu(View anchorView, final Playlist playlist, final int position) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        // Inflate the popup_more_playlist.xml
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_more_playlist, null);

        // Creating the PopupWindow
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches are enabled and the background is transparent, so only the inflated
        // layout with its arrow is visible.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView arrowUp = (ImageView) popupView.findViewById(R.id.pw_playlist_arrow_up);
        ImageView arrowDown = (ImageView) popupView.findViewById(R.id.pw_playlist_arrow_down);

        // Get location of anchor view on screen
        int[] location = new int[2];
        // Screen coordinates put `anchorRect` in the same pixel frame as `screenHeight`, which the
        // bottom-gravity offset below depends on.
        anchorView.getLocationOnScreen(location);

        // Get rect for anchor view
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1]
                + anchorView.getHeight());

        // Get screen height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        // Example: with a one-item dimension of 60px and an anchor 48px tall, the threshold is 120
        // and any anchor whose top is under 168px gets the popup below it.
        int popupThreshold = 2 * (int) context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
        int arrowHeight = (int) context.getResources().getDimension(R.dimen.dp_popup_arrow);
        // If the anchor is too close to the top, show the popup below it with the arrow on top
        if (anchorRect.top < (popupThreshold + anchorView.getHeight())) {
            arrowDown.setVisibility(View.GONE);
            arrowUp.setVisibility(View.VISIBLE);
            // With TOP gravity the y offset is the anchor's bottom minus the arrow height, so the
            // up arrow overlaps the anchor; with RIGHT gravity the x offset of half the anchor
            // width is measured from the right edge.
            popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.RIGHT, anchorView.getWidth() / 2, anchorRect.bottom - arrowHeight);
        } else {
            arrowDown.setVisibility(View.VISIBLE);
            arrowUp.setVisibility(View.GONE);
            // With BOTTOM gravity the y offset is counted up from the screen bottom; e.g. screen
            // 1920, anchor top 1000, arrow 20 puts the popup's bottom 900px above the bottom edge,
            // 20px below the anchor's top.
            popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.RIGHT, anchorView.getWidth() / 2, screenHeight - anchorRect.top - arrowHeight);
        }

        // Handle click button
        LinearLayout renameButton = (LinearLayout) popupView.findViewById(R.id.pw_playlist_rename);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                // The popup is dismissed before either branch, so it closes whether the rename is
                // refused or the dialog opens.
                popupWindow.dismiss();
                if (isSongPlayingIn(playlist.getName())) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_rename_playlist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    showRenameDialog(playlist, position);
                }
            }
        });
        LinearLayout deleteButton = (LinearLayout) popupView.findViewById(R.id.pw_playlist_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                // Delete follows the same order: close the popup, then refuse if a track is
                // playing, else ask for confirmation.
                popupWindow.dismiss();
                if (isSongPlayingIn(playlist.getName())) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_delete_playlist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    showDeleteDialog(playlist, position);
                }

            }
        });
    }

    /**
     * Prefills the current name in a single-line field and forces the soft keyboard open, because
     * the field is created in code and has focus before the dialog is shown.
     */
    private void showRenameDialog(final Playlist playlist, final int position) {
        // Set the AlertDialog title
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename_playlist);

        // Set the EditText to AlertDialog
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(playlist.getName()); // set current name
        input.setSingleLine(); // avoid ENTER tap
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(input);

        // Set OK to Dialog
        builder.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newName = input.getText().toString();
                // An empty name only shows a toast; the dialog still closes, since an AlertDialog
                // button dismisses its dialog after the listener runs.
                if (newName.isEmpty()) { // playlist name is empty
                    Toast toast = Toast.makeText(context, R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // In case input "Favorites" -> "favorites"
                    if (newName.equals("Favorites"))
                        newName = newName.toLowerCase();

                    // Only the exact string "Favorites" is lowercased before the duplicate check,
                    // so a rename never produces the exact name that the delete dialog guards,
                    // while other casings pass through unchanged.
                    if (!playlistExists(newName)) {
                        // Update playlist name in db
                        PlaylistManager.getInstance(context).renamePlaylist(playlist.getName(), newName);
                        // Update playlist
                        playlist.setName(newName);
                        // Update adapter
                        notifyItemChanged(position);
                    } else { // playlist name is exist
                        Toast toast = Toast.makeText(context, R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                // Runs after every outcome, so the keyboard is hidden whether the rename was saved
                // or rejected.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        // Set Cancel to Dialog
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Hides the keyboard before cancelling, because the dialog's window token goes
                // away once it closes.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });

        // Also hides the keyboard through `AppUtils` however the dialog closes, including back
        // press or an outside tap, which skip both button listeners.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppUtils.toggleKeyboard((MainActivity)context, false);
            }
        });

        // Showing Alert Message
        builder.show();
    }

    /**
     * On confirmation, removes the playlist from storage and then from the list, and either shows
     * the empty view or lays out the ads again and refreshes everything.
     */
    private void showDeleteDialog(final Playlist playlist, final int position) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.confirm_delete_playlist)
                .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String playlistName = playlist.getName();
                        // Check system playlist
                        if ("Favorites".equals(playlistName)) {
                            Toast toast = Toast.makeText(context, R.string.msg_cannot_delete_default_playlist, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            // Delete playlist in db
                            PlaylistManager.getInstance(context).deletePlaylist(playlistName);
                            // Update playlist
                            playlists.remove(position);
                            // Update adapter
                            if (playlists.size() == 0) {
                                changeListener.showEmptyView();
                            } else if (playlists.size() == 1) {
                                playlists.remove(0);
                                changeListener.showEmptyView();
                            } else {
                                AppUtils.cleanAndInsertAds(playlists);
                                notifyDataSetChanged();
                            }
                            Toast.makeText(context, R.string.msg_delete_playlist_ok, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
                    // Choosing No only closes the dialog; nothing is changed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }

    /**
     * Looks up the row's child views once when the holder is created, so binding only sets their
     * contents.
     */
    static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        ImageView art;
        TextView name;
        TextView info;
        ImageButton moreButton;

        public PlaylistViewHolder(View view) {
            super(view);
            art = (ImageView) view.findViewById(R.id.iv_playlist_art);
            name = (TextView) view.findViewById(R.id.tv_playlist_name);
            info = (TextView) view.findViewById(R.id.tv_playlist_info);
            moreButton = (ImageButton) view.findViewById(R.id.ib_item_playlist_more);
        }
    }

    /**
     * Adds no fields; its item view is the container that the ad view is placed in at bind time.
     */
    protected static class AdViewHolder extends RecyclerView.ViewHolder {
        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }
}
