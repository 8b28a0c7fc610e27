package com.garmerex.offline.mp3.music.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist.PlayerFragment;
import com.garmerex.offline.mp3.music.playlist.RefreshableFragment;

import java.util.List;

/**
 * Pages of the player screen: 0 the queue, 1 the spinning cover. Both fragments are built here,
 * so a song or spin state given before the cover page has its views is kept by PlayerFragment and
 * drawn once they exist.
 */
public class PlaylistPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept for PlayerFragment.setSong, which takes a context with each song.
     */
    private Context context;
    private RefreshableFragment playlistFragment;
    private PlayerFragment playerFragment;

    public PlaylistPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
        playlistFragment = new RefreshableFragment();
        playerFragment = new PlayerFragment();
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gets the cover page.
        if (position == 0) {
            return playlistFragment;
        }
        return playerFragment;
    }

    @Override
    public int getCount() {
        // Must match getItem, which knows only the queue at 0 and the cover elsewhere.
        return 2;
    }

    /**
     * Fills the queue page. RefreshableFragment takes the first list only, and only once its
     * views exist, so an earlier call is skipped and a later page selection brings the list.
     */
    public void setPlaylist(List<Song> songs) {
        if (playlistFragment.getView() != null) {
            playlistFragment.setSongs(songs);
        }
    }

    /**
     * Hands the current song to the cover page; other positions have no song to show.
     */
    public void setSong(int position, Song song) {
        // getItem maps every nonzero position to the cover, so any position but 0 reaches it.
        if (getItem(position) == playerFragment) {
            playerFragment.setSong(context, song);
        }
    }

    /**
     * Starts or stops the cover's spin.
     */
    public void setPlaying(int position, boolean playing) {
        if (getItem(position) == playerFragment) {
            playerFragment.setSpinning(playing);
        }
    }

    /**
     * Redraws the queue so its now-playing mark follows the shared now-playing item.
     */
    public void updatePlayState(int position) {
        // A call for the cover position does nothing, and the queue is redrawn only once its views
        // exist.
        if (getItem(position) == playlistFragment && playlistFragment.getView() != null) {
            playlistFragment.refresh();
        }
    }

    /**
     * The cover page restarts its ad for the song set last; the queue page is redrawn.
     */
    public void refreshPage(int position) {
        Fragment page = getItem(position);
        // Neither page is touched before its views exist, and the call is not remembered for
        // later.
        if (page.getView() == null) {
            return;
        }
        if (page == playerFragment) {
            playerFragment.showAd();
        } else {
            playlistFragment.refresh();
        }
    }
}
