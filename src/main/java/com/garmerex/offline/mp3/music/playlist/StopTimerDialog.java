package com.garmerex.offline.mp3.music.playlist;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;

import com.garmerex.andlocalmusic.R;

/**
 * Sleep timer choice: off, or stop the music after a number of minutes. The stop time is an
 * absolute moment on the elapsed-realtime clock in milliseconds, 0 meaning no timer, as the
 * service's alarm takes it.
 */
public class StopTimerDialog extends DialogFragment {

    /**
     * The first choice, 0, is "Off".
     */
    private static final int[] MINUTES = new int[]{0, 15, 30, 45, 60, 90, 120};

    private StopTimerListener timerListener;

    public interface StopTimerListener {
        long getStopTime();

        void setStopTime(long timeMillis);
    }

    /**
     * Must be set before the dialog is shown.
     */
    public void setTimerListener(StopTimerListener listener) {
        this.timerListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] choices = new String[MINUTES.length];
        // Index 0 gets a label of its own instead of "0 minutes", so the loop starts at 1.
        choices[0] = "Off";
        for (int i = 1; i < MINUTES.length; i++) {
            choices[i] = MINUTES[i] + " minutes";
        }

        // A running timer shows its whole minutes left, rounded up, in the title and no choice is
        // checked; without one, "Off" is checked.
        long stopTime = timerListener.getStopTime();
        // Negative once the stop time has passed. Such a timer is shown with "Off" checked.
        long left = stopTime - SystemClock.elapsedRealtime();
        String title = "Stop music";
        int checked = 0;
        if (stopTime != 0 && left > 0) {
            // For example, 61 000 ms left gives (61 000 + 59 999) / 60 000 = 2 min.
            title = "Stop music in " + ((left + DateUtils.MINUTE_IN_MILLIS - 1) / DateUtils.MINUTE_IN_MILLIS) + " min";
            // -1 leaves every item of the single-choice list unchecked.
            checked = -1;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setSingleChoiceItems(choices, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MINUTES[which] == 0) {
                    timerListener.setStopTime(0);
                } else {
                    // MINUTE_IN_MILLIS is a long, so the product is computed as a long. For
                    // example, 15 minutes from an elapsed realtime of 1 000 000 ms gives 1 900
                    // 000.
                    timerListener.setStopTime(SystemClock.elapsedRealtime() + MINUTES[which] * DateUtils.MINUTE_IN_MILLIS);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves the stop time unchanged.
                dialog.cancel();
            }
        });
        return builder.create();
    }
}
