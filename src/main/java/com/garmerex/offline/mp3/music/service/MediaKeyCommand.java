package com.garmerex.offline.mp3.music.service;

/**
 * A media key as MediaButtonIntentReceiver passes it to the service, in the MEDIA_KEY_EVENT_ALM
 * extra of ACTION_MEDIA_KEY_EVENT_ALM.
 */
public enum MediaKeyCommand {
    /**
     * Enums are serialized by name, so renaming a constant changes what the service reads from the
     * extra.
     */
    CMDTOGGLEPAUSE,
    CMDPLAY,
    CMDPAUSE,
    CMDSTOP,
    CMDNEXT,
    CMDPREVIOUS
}
