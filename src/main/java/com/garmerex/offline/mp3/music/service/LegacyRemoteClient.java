package com.garmerex.offline.mp3.music.service;

import android.app.PendingIntent;
import android.os.Bundle;

/**
 * Stands in for RemoteControlClient below API 14, where the system has no remote control
 * client to register. It keeps the transport flags, playback state and metadata the service sets.
 */
public class LegacyRemoteClient {

    private PendingIntent mediaButtonIntent;
    private int transportControlFlags;
    private int playbackState;
    /**
     * Keys are the int metadata keys written as decimal strings, so key 7 is stored under "7".
     */
    private Bundle metadata = new Bundle();

    public LegacyRemoteClient(PendingIntent mediaButtonIntent) {
        this.mediaButtonIntent = mediaButtonIntent;
    }

    public void setTransportControlFlags(int flags) {
        transportControlFlags = flags;
    }

    public void setPlaybackState(int state) {
        playbackState = state;
    }

    /**
     * With startEmpty the edit starts from no metadata; otherwise from the current metadata.
     * Nothing changes until apply.
     */
    public MetadataEditor editMetadata(boolean startEmpty) {
        // Both branches give the editor its own Bundle, so puts do not touch the current metadata
        // before apply.
        return new MetadataEditor(startEmpty ? new Bundle() : new Bundle(metadata));
    }

    public class MetadataEditor {

        private Bundle edited;

        private MetadataEditor(Bundle edited) {
            this.edited = edited;
        }

        public MetadataEditor putString(int key, String value) {
            edited.putString(String.valueOf(key), value);
            return this;
        }

        public MetadataEditor putLong(int key, long value) {
            edited.putLong(String.valueOf(key), value);
            return this;
        }

        public void apply() {
            // The whole metadata is replaced by the edited bundle. After apply the two are the
            // same object, so later puts on this editor change the metadata directly.
            metadata = edited;
        }
    }
}
