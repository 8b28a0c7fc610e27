/*
 * Hosts the artist screens: onStart adds an ArtistPreviewFragment tagged "FRAG_ARTIST_PREVIEW"
 * into fragment_artist_container when none exists, and that preview later puts in an
 * ArtistDetailFragment tagged "FRAG_ARTIST_DETAIL". The refresh methods find those two fragments
 * by tag in getFragmentManager, the same manager this fragment belongs to, and pass the call on,
 * so callers never hold references to them. A tag that finds nothing is skipped.
 */
package com.garmerex.offline.mp3.music.playlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmerex.andlocalmusic.R;

public class PlaylistFragment extends Fragment {
    //======================
    // Variables
    //======================
    private int pageNo;

    //=====================
    // Methods
    //=====================
    public static PlaylistFragment newInstance(int pageNo) {
        // The argument is read back in onCreate, so instances should come from here.
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);

        PlaylistFragment fragment = new PlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * instanceof is false for null, so when no detail screen exists nothing happens; refreshList
     * only redraws and does not read songs again.
     */
    public void refreshDetail() {
        Fragment fragment = getFragmentManager().findFragmentByTag("FRAG_ARTIST_DETAIL");
        if (fragment instanceof ArtistDetailFragment) {
            ((ArtistDetailFragment) fragment).refreshList();
        }
    }

    public void refreshPreview() {
        Fragment fragment = getFragmentManager().findFragmentByTag("FRAG_ARTIST_PREVIEW");
        if (fragment != null && fragment instanceof ArtistPreviewFragment) {
            ((ArtistPreviewFragment) fragment).refreshAdapter();
        }
    }

    //=========================================
    // Overrides/Implements
    //=========================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist, container, false);
    }

    /**
     * Unlike refreshDetail and refreshPreview, this rereads data in whichever of the two screens
     * exist, through their posted reload.
     */
    public void refresh() {
        FragmentManager fragmentManager = getFragmentManager();

        // Refresh artist preview.
        Fragment preview = fragmentManager.findFragmentByTag("FRAG_ARTIST_PREVIEW");
        if (preview != null && preview instanceof ArtistPreviewFragment) {
            ((ArtistPreviewFragment) preview).reload();
        }

        // Refresh detail.
        Fragment detail = fragmentManager.findFragmentByTag("FRAG_ARTIST_DETAIL");
        if (detail != null && detail instanceof ArtistDetailFragment) {
            ((ArtistDetailFragment) detail).reload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Inserts the artist preview fragment.
        Fragment preview = fragmentManager.findFragmentByTag("FRAG_ARTIST_PREVIEW");
        // onStart runs each time the fragment becomes visible again; the tag check keeps a second
        // preview from being added, and the commit happens only when one was added.
        if (preview == null) {
            transaction.add(R.id.fragment_artist_container, new ArtistPreviewFragment(), "FRAG_ARTIST_PREVIEW");
            transaction.commit();
        }
    }
}
