// Stand-in for the maker's library com.tohsoft.lib, which is not served here: its back-press
// helper handles nothing, so the app shows its own exit dialog; it holds the exit flag the app polls.
package com.tohsoft.lib;

import android.app.Activity;

/**
 * Decides whether the library takes over a back press, and carries the flag that tells the app
 * the user confirmed leaving.
 */
public class BackPressHandler {
    private static volatile boolean exitRequested = false;

    private BackPressHandler() {
    }

    /**
     * Offers the back press to the library, which would show its own prompt for the app with the
     * given contact address and name. The stand-in has no prompt, so it never takes the press.
     *
     * @return whether the library handled the press: always false here
     */
    public static boolean handleBackPressed(Activity activity, int mode, String email, String appName) {
        return false;
    }

    public static boolean isExitRequested() {
        return exitRequested;
    }

    public static void setExitRequested(boolean requested) {
        exitRequested = requested;
    }
}
