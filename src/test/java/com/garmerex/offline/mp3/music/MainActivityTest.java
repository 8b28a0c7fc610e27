/*
 * Three Robolectric tests of MainActivity, each of which first calls DeviceHost.install to clear
 * the process-wide playlist and store values, load the songs into the media store and make the
 * player service bindable. The first test checks the tab strip and the hidden mini player once the
 * screen has settled. The second blocks the binding, so the activity has to meet player broadcasts
 * and a picked track with no service. The third swaps the static processHandler for a recorder and
 * checks that the default uncaught-exception handler left by setup hands the exception to it.
 */
package com.garmerex.offline.mp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.service.MusicServiceLocal;
import com.garmerex.offline.mp3.music.service.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnFiveTabsWithTheMiniPlayerHidden() throws Exception {
        DeviceHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work and background tasks for three seconds, so the views below show their
        // loaded state.
        DeviceHost.settle();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
        String[] titles = {"Songs", "Albums", "Artists", "Playlists", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            // Each tab carries a custom view, so its title is read from tv_tab_title inside that
            // view and not from the tab's own text.
            TextView title = (TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_tab_title);
            assertEquals(titles[i], title.getText().toString());
        }
        // rl_playing, the mini player bar, stays GONE because nothing has played yet.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_playing).getVisibility());
    }

    @Test
    public void beforeTheServiceConnectsPlayerBroadcastsAndAPickedTrackWaitForIt() throws Exception {
        DeviceHost.install();
        Application app = RuntimeEnvironment.getApplication();
        // The host holds the connection back, as a device may until after onStart.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicServiceLocal.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.settle();
        assertNull(activity.getMusicService());

        // Both broadcasts arrive while no service is connected. The bar must stay hidden, so the
        // activity may not act on them as if playback had started.
        app.sendBroadcast(new Intent("ACTION_NEXT_PREV_FROM_SERVICE_ALM"));
        app.sendBroadcast(new Intent("ACTION_PLAYER_CHANGE_STATE_ALM")
                .putExtra("PLAYER_STATE_ALM", PlayerState.STARTED));
        DeviceHost.settle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_playing).getVisibility());

        // Without a service, the pick leaves a start request for MusicServiceLocal, and the next
        // line reads it back as the next started service.
        activity.playTrack(new Song(1, "Climb", "Ann Arbor", "Red Hill", "2000", "/m/climb.wav"), "", 0);
        assertEquals(MusicServiceLocal.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void anUncaughtExceptionIsLoggedThenEndsTheProcess() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The static field outlives this test, so the real handler is kept here and restored in
        // finally.
        Object processHandler = ReflectionHelpers.getStaticField(MainActivity.class, "processHandler");
        List<Throwable> ended = new ArrayList<>();
        // The replacement only records the throwable, so the test JVM keeps running.
        ReflectionHelpers.setStaticField(MainActivity.class, "processHandler",
                (Thread.UncaughtExceptionHandler) (thread, ex) -> ended.add(ex));
        try {
            DeviceHost.install();
            // Setup leaves the default handler that is called next. The assertions show it passes
            // the same exception to processHandler exactly once.
            Robolectric.buildActivity(MainActivity.class).setup();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
            assertEquals(1, ended.size());
            assertSame(crash, ended.get(0));
        } finally {
            // Restores both the static field and the JVM's default handler, even when an assertion
            // fails.
            ReflectionHelpers.setStaticField(MainActivity.class, "processHandler", processHandler);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
