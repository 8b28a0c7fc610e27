/*
 * Turns one media-button broadcast into at most one start of MusicServiceLocal. The action and the
 * key event are checked first, then the key code picks a MediaKeyCommand. Only after that is the
 * service intent built, so an ignored broadcast or key starts nothing.
 */
package com.garmerex.offline.mp3.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media keys (ACTION_MEDIA_BUTTON) and passes each key press to MusicServiceLocal
 * as ACTION_MEDIA_KEY_EVENT_ALM with its MediaKeyCommand in the MEDIA_KEY_EVENT_ALM extra.
 * Only the key press is passed on, not its release.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A missing KeyEvent or a key release ends here, so each physical press reaches the
        // service once rather than twice (down and up).
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        MediaKeyCommand command;
        switch (event.getKeyCode()) {
            // The headset hook shares the play/pause case, so a single wired-headset button
            // toggles playback.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = MediaKeyCommand.CMDTOGGLEPAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = MediaKeyCommand.CMDPLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = MediaKeyCommand.CMDPAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = MediaKeyCommand.CMDSTOP;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = MediaKeyCommand.CMDNEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = MediaKeyCommand.CMDPREVIOUS;
                break;
            // Any other key code returns without starting the service.
            default:
                return;
        }
        Intent serviceIntent = new Intent(context, MusicServiceLocal.class);
        serviceIntent.setAction("ACTION_MEDIA_KEY_EVENT_ALM");
        serviceIntent.putExtra("MEDIA_KEY_EVENT_ALM", command);
        context.startService(serviceIntent);
    }
}
