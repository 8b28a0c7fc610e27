package com.garmerex.offline.mp3.music.playlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmerex.andlocalmusic.R;

/**
 * Hosts the playlist screens in fragment_playlist_container: the list of playlists and the detail
 * of one playlist (AppSettings) opened from it. Both are found again by the tags
 * "FRAG_PLAYLIST_PREVIEW" and "FRAG_PLAYLIST_DETAIL".
 */
public class PlaylistHostFragment extends Fragment {
    /**
     * Both flags are static, so a request made while no instance is resumed is seen by the next
     * onResume of any instance.
     */
    private static boolean refreshRequested = false;
    private static boolean detailRequested = false;

    /**
     * Playlists changed on another screen: the list and an open detail reload when this page
     * resumes.
     */
    public static void requestRefresh() {
        refreshRequested = true;
    }

    /**
     * The open playlist's tracks changed on another screen: its detail reloads when this page
     * resumes.
     */
    public static void requestDetail() {
        detailRequested = true;
    }

    /**
     * Redraws the open detail without reloading its data. Does nothing when no detail is open.
     */
    public void refreshDetail() {
        // Looked up in the same fragment manager that onStart and PlaylistPreviewFragment add
        // these screens to.
        Fragment detail = getFragmentManager().findFragmentByTag("FRAG_PLAYLIST_DETAIL");
        // instanceof is false for null, so a missing detail screen is skipped.
        if (detail instanceof AppSettings) {
            ((AppSettings) detail).notifyAdapterChanged();
        }
    }

    /**
     * Starts a reload of the open detail only. The preview list is left as it is.
     */
    private void reloadDetail() {
        Fragment detail = getFragmentManager().findFragmentByTag("FRAG_PLAYLIST_DETAIL");
        if (detail instanceof AppSettings) {
            ((AppSettings) detail).reloadAsync();
        }
    }

    /**
     * Each screen reloads only if it is present under its tag. Both reloads post their work, so
     * the lists change after this method returns.
     */
    public void refreshAll() {
        Fragment preview = getFragmentManager().findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
        if (preview instanceof PlaylistPreviewFragment) {
            ((PlaylistPreviewFragment) preview).reload();
        }
        reloadDetail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playlist, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentManager fragmentManager = getFragmentManager();
        Fragment preview = fragmentManager.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
        // The preview is added only when no fragment has its tag yet, so it is not added twice
        // each time onStart runs.
        if (preview == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_playlist_container, new PlaylistPreviewFragment(), "FRAG_PLAYLIST_PREVIEW");
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each flag is cleared once its reload is posted, so one request causes one reload.
        if (refreshRequested) {
            refreshRequested = false;
            // A full refresh reloads the detail as well, so a pending detail request is cleared
            // with it.
            detailRequested = false;
            refreshAll();
        } else if (detailRequested) {
            detailRequested = false;
            reloadDetail();
        }
    }
}
