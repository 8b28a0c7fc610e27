package com.garmerex.offline.mp3.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the sleep timer's alarm (ACTION_SET_TIMER_ALM) and ends playback. The service
 * registers it in setTimer; stopPlayback cancels the timer and unregisters it again.
 */
public class TimerReceiver extends BroadcastReceiver {

    /**
     * This must be set before the alarm fires, because onReceive uses it without a null check.
     */
    private MusicServiceLocal service;

    public void setService(MusicServiceLocal service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if ("ACTION_SET_TIMER_ALM".equals(intent.getAction())) {
            service.stopPlayback();
        }
    }
}
