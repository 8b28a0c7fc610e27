package com.garmerex.offline.mp3.music.listener;

import android.support.v7.widget.RecyclerView;

/**
 * Tells when views above a list should hide or come back: onHide after the list has scrolled down
 * by more than the threshold, onShow after it has scrolled back up by more than the threshold.
 * Each fires once per change of direction.
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Summed dy in pixels. A total of 21 or more towards the other state triggers the change.
     */
    private static final int HIDE_THRESHOLD = 20;

    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The sum from earlier calls is checked before this call's dy is added. With dy 15 and
        // then 10 the sum reaches 25, so onHide fires on the next call.
        if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
            onHide();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
            onShow();
            controlsVisible = true;
            scrolledDistance = 0;
        }

        // Only movement towards the other state counts, so a pause in between does not reset it.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            scrolledDistance += dy;
        }
    }

    public abstract void onHide();

    public abstract void onShow();
}
