package com.garmerex.offline.mp3.music.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * One process-wide store of shared values, each under an int key: 0 the library songs, 1 the tab
 * the current song was started from, 2 the now-playing item, 3 the song queue and 4 the open popup.
 */
public class AppStore {

    private static final AppStore instance = new AppStore();
    /**
     * A plain HashMap with no locking. Stored objects are shared, not copied, so a change to a
     * stored list shows to every caller.
     */
    private final Map<Integer, Object> items = new HashMap<>();

    private AppStore() {
    }

    public static AppStore getInstance() {
        return instance;
    }

    public void put(int key, Object value) {
        // A null value is stored like any other, and get then returns null just as for a missing
        // key.
        items.put(key, value);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public Object get(int key) {
        return items.get(key);
    }

    public void remove(int key) {
        items.remove(key);
    }
}
