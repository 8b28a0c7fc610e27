// Stand-in for the maker's library com.tohsoft.lib, which is not served here: its start-up step,
// which has nothing to set up in the stand-in.
package com.tohsoft.lib;

import android.content.Context;

/**
 * Start-up of the maker's library, which the app runs once on a background thread.
 */
public class LibraryInitializer {
    private LibraryInitializer() {
    }

    /**
     * Nothing in the stand-in library needs setting up, so this returns at once.
     */
    public static void init(Context context) {
    }
}
