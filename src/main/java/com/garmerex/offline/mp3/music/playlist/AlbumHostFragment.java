package com.garmerex.offline.mp3.music.playlist;

import android.os.Bundle;
import android.support.v4.app.j;
import android.support.v4.app.o;
import android.support.v4.app.r;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmerex.andlocalmusic.R;

public class AlbumHostFragment extends j{
    private int pageNo;

    /**
     * The page number travels in the arguments under "PAGE_NO" and is read back in a(Bundle).
     */
    public static AlbumHostFragment newInstance(int pageNumber) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNumber);
        AlbumHostFragment fragment = new AlbumHostFragment();
        fragment.g(args);
        return fragment;
    }

    public void refreshDetail(){
        o         fragmentManager = j();
        // "FRAG_ALBUM_DETAIL" must match the tag AlbumPreviewFragment uses when it opens an album.
        j         tagetFragment   = fragmentManager.a("FRAG_ALBUM_DETAIL");
        if(tagetFragment instanceof AlbumDetailFragment) {
            ((AlbumDetailFragment) tagetFragment).refreshAdapter();
        }
    }

    public void refreshPreview(){
        o         fragmentManager = j();
        j         tagetFragment   = fragmentManager.a("FRAG_ALBUM_PREVIEW");
        if(tagetFragment != null && tagetFragment instanceof AlbumPreviewFragment) {
            ((AlbumPreviewFragment) tagetFragment).refreshAdapter();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_album, container, false);
    }

    public void refreshAll(){
        o         fragmentManager = j();
        j         previewFragment = fragmentManager.a("FRAG_ALBUM_PREVIEW");
        if(previewFragment != null && previewFragment instanceof AlbumPreviewFragment) {
            ((AlbumPreviewFragment) previewFragment).reload();
        }

        j         detailFragment = fragmentManager.a("FRAG_ALBUM_DETAIL");
        if(detailFragment != null && detailFragment instanceof AlbumDetailFragment) {
            ((AlbumDetailFragment) detailFragment).reload();
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        pageNo = g().getInt("PAGE_NO");
    }


    @Override
    public void c() {
        super.c();

        o         fragmentManager = j();
        r transaction = fragmentManager.a();

        j         targetFragment = fragmentManager.a("FRAG_ALBUM_PREVIEW");
        // The preview is added only when no fragment has its tag yet, so it is not added twice
        // each time c() runs.
        if(targetFragment == null) {
            targetFragment = new AlbumPreviewFragment();
            transaction.a(R.id.fragment_album_container,
                    targetFragment,
                    "FRAG_ALBUM_PREVIEW");
            transaction.a();
        }
    }
}
