package com.garmerex.offline.mp3.music.service;

/**
 * The last audio focus change the service's focus listener received.
 */
public enum AudioFocusState {
    /**
     * Named after the AudioManager focus-change constants but carries none of their int values.
     */
    AUDIOFOCUS_GAIN,
    AUDIOFOCUS_LOSS,
    AUDIOFOCUS_LOSS_TRANSIENT,
    AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
}
