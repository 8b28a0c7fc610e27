package com.garmerex.offline.mp3.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's button broadcasts (PlaybackAction). The service registers it
 * while it runs.
 */
public class ControlReceiver extends BroadcastReceiver {

    private MusicServiceLocal service;

    public ControlReceiver(MusicServiceLocal service) {
        this.service = service;
    }

    /**
     * Next and previous also tell the open screens that the song changed. Close ends playback and
     * removes the notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The constant is the receiver of equals, so an intent with a null action matches nothing.
        if (PlaybackAction.ACTION_PLAY_PAUSE.action.equals(action)) {
            service.togglePlayPause();
        } else if (PlaybackAction.ACTION_NEXT.action.equals(action)) {
            service.playNext();
            // Sent after the skip, so it goes out once the next song has been chosen.
            service.sendNextPrevBroadcast();
        } else if (PlaybackAction.ACTION_PREVIOUS.action.equals(action)) {
            service.playPrevious();
            service.sendNextPrevBroadcast();
        } else if (PlaybackAction.ACTION_CLOSE.action.equals(action)) {
            service.stopPlayback();
        }
    }
}
