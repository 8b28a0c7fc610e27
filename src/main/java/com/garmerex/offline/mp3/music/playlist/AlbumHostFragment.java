/*
 * Hosts the album tab: onStart adds an AlbumPreviewFragment into R.id.fragment_album_container,
 * and the preview later replaces itself there with an AlbumDetailFragment. The refresh methods
 * find those two children by the tags "FRAG_ALBUM_PREVIEW" and "FRAG_ALBUM_DETAIL" in the host's
 * own FragmentManager and forward the call, doing nothing when a tag is not present. refreshDetail
 * and refreshPreview only redraw; refreshAll makes each child re-read its data.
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

public class AlbumHostFragment extends Fragment{
    private int pageNo;

    /**
     * The page number travels in the arguments under "PAGE_NO" and is read back in onCreate.
     */
    public static AlbumHostFragment newInstance(int pageNumber) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNumber);
        AlbumHostFragment fragment = new AlbumHostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * instanceof is false for null, so a missing detail fragment is skipped without a separate
     * null check.
     */
    public void refreshDetail(){
        Fragment detailFragment = getFragmentManager().findFragmentByTag("FRAG_ALBUM_DETAIL");
        if(detailFragment instanceof AlbumDetailFragment) {
            ((AlbumDetailFragment) detailFragment).refreshAdapter();
        }
    }

    public void refreshPreview(){
        Fragment previewFragment = getFragmentManager().findFragmentByTag("FRAG_ALBUM_PREVIEW");
        if(previewFragment != null && previewFragment instanceof AlbumPreviewFragment) {
            ((AlbumPreviewFragment) previewFragment).refreshAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_album, container, false);
    }

    /**
     * Unlike the other refresh methods this calls reload, so each child re-queries its data rather
     * than redrawing the rows it already has.
     */
    public void refreshAll(){
        FragmentManager         fragmentManager = getFragmentManager();
        Fragment         previewFragment = fragmentManager.findFragmentByTag("FRAG_ALBUM_PREVIEW");
        if(previewFragment != null && previewFragment instanceof AlbumPreviewFragment) {
            ((AlbumPreviewFragment) previewFragment).reload();
        }

        Fragment         detailFragment = fragmentManager.findFragmentByTag("FRAG_ALBUM_DETAIL");
        if(detailFragment != null && detailFragment instanceof AlbumDetailFragment) {
            ((AlbumDetailFragment) detailFragment).reload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an instance built by newInstance; without arguments getArguments returns null
        // and this line throws.
        pageNo = getArguments().getInt("PAGE_NO");
    }


    @Override
    public void onStart() {
        super.onStart();

        FragmentManager         fragmentManager = getFragmentManager();
        // The transaction is committed only in the branch that adds the preview; otherwise it is
        // left unused.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment         targetFragment = fragmentManager.findFragmentByTag("FRAG_ALBUM_PREVIEW");
        // The preview is added only when no fragment has its tag yet, so it is not added twice
        // each time onStart runs.
        if(targetFragment == null) {
            targetFragment = new AlbumPreviewFragment();
            transaction.add(R.id.fragment_album_container,
                    targetFragment,
                    "FRAG_ALBUM_PREVIEW");
            transaction.commit();
        }
    }
}
