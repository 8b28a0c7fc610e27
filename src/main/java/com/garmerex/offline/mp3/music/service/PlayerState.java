package com.garmerex.offline.mp3.music.service;

/**
 * The state MediaPlayerWrapper keeps for its player. It travels as a serializable extra of
 * ACTION_PLAYER_CHANGE_STATE_ALM.
 */
public enum PlayerState {
    IDLE,
    INITIALIZED,
    PREPARING,
    STARTED,
    PAUSED,
    STOPPED,
    COMPLETED,
    /**
     * Set after release(); the MediaPlayer under it cannot be used again.
     */
    RELEASE,
    ERROR
}
