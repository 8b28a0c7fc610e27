package com.garmerex.offline.mp3.music.service;

/**
 * The broadcasts sent by the notification's buttons, received by ControlReceiver.
 */
public enum PlaybackAction {
    ACTION_PLAY_PAUSE("ACTION_PLAY_PAUSE_ALM"),
    ACTION_NEXT("ACTION_NEXT_ALM"),
    ACTION_PREVIOUS("ACTION_PREVIOUS_ALM"),
    ACTION_CLOSE("ACTION_CLOSE_ALM");

    /**
     * This is the intent action string that is broadcast and matched, not the constant's name.
     */
    public final String action;

    PlaybackAction(String action) {
        this.action = action;
    }
}
