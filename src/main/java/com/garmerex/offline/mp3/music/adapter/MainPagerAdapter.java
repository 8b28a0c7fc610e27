package com.garmerex.offline.mp3.music.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.garmerex.offline.mp3.music.playlist.AlbumHostFragment;
import com.garmerex.offline.mp3.music.playlist.FavoriteNotifier;
import com.garmerex.offline.mp3.music.playlist.PlaylistFragment;
import com.garmerex.offline.mp3.music.playlist.PlaylistHostFragment;
import com.garmerex.offline.mp3.music.playlist.TrackFragment;

/**
 * Pages of the main screen: 0 songs, 1 albums, 2 artists, 3 playlists, 4 favorites. The five
 * fragments are built once here and handed out by getItem, so the reload and redraw calls below
 * always reach the pages the pager shows.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Indexed by page position. getItem, onPageSelected and refreshPage all use the same index,
     * and the casts in both switches rely on this order.
     */
    private Fragment[] pages;
    /**
     * One flag per page. setTabsDirty replaces this array with the caller's, which needs at least
     * five entries because onPageSelected indexes it by position.
     */
    private boolean[] tabsDirty = new boolean[5];
    /**
     * Stays 0 until the pager first reports its primary item.
     */
    private int shownPage;

    /**
     * The context is not needed by the pages; the tab titles are set by MainActivity itself.
     */
    public MainPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);

        // FavoriteNotifier reads "PAGE_NO" from its arguments when it is created.
        FavoriteNotifier favoriteFragment = new FavoriteNotifier();
        Bundle args = new Bundle();
        // 4 is the favorites position in pages below.
        args.putInt("PAGE_NO", 4);
        favoriteFragment.setArguments(args);

        pages = new Fragment[]{
                TrackFragment.newInstance(0),
                AlbumHostFragment.newInstance(1),
                PlaylistFragment.newInstance(2),
                new PlaylistHostFragment(),
                favoriteFragment
        };
    }

    @Override
    public Fragment getItem(int position) {
        // Valid for 0 to 4 only. The same instance comes back on every call, so the pager and the
        // methods below refer to one fragment per page.
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    /**
     * Keeps the caller's array itself, not a copy, so a flag cleared by onPageSelected is cleared
     * for the caller too. The page on screen reloads at once when its flag is set; the others wait
     * until they are selected.
     */
    public void setTabsDirty(boolean[] tabsDirty) {
        this.tabsDirty = tabsDirty;
        onPageSelected(shownPage);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Recorded so setTabsDirty can reload the page that is on screen.
        shownPage = position;
    }

    /**
     * Reloads the selected page when its flag is set, then clears the flag. A page whose views do
     * not exist yet is left dirty.
     */
    public void onPageSelected(int position) {
        Fragment page = pages[position];
        if (!tabsDirty[position] || page.getView() == null) {
            return;
        }
        switch (position) {
            case 0:
                ((TrackFragment) page).reapplySearch();
                break;
            case 1:
                ((AlbumHostFragment) page).refreshAll();
                break;
            case 2:
                ((PlaylistFragment) page).refresh();
                break;
            case 3:
                ((PlaylistHostFragment) page).refreshAll();
                break;
            case 4:
                ((FavoriteNotifier) page).reload();
                break;
        }
        tabsDirty[position] = false;
    }

    /**
     * Redraws the page's song list so its now-playing marks follow the shared now-playing item.
     * The data is not reloaded.
     */
    public void refreshPage(int position) {
        Fragment page = pages[position];
        // Unlike onPageSelected, nothing is remembered here: a page without views misses this
        // redraw.
        if (page.getView() == null) {
            return;
        }
        switch (position) {
            case 0:
                ((TrackFragment) page).notifyListChanged();
                break;
            case 1:
                ((AlbumHostFragment) page).refreshDetail();
                break;
            case 2:
                ((PlaylistFragment) page).refreshDetail();
                break;
            case 3:
                ((PlaylistHostFragment) page).refreshDetail();
                break;
            case 4:
                ((FavoriteNotifier) page).refreshAdapter();
                break;
        }
    }
}
