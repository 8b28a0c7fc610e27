package com.garmerex.offline.mp3.music;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnFiveTabsWithTheMiniPlayerHidden() throws Exception {
        DeviceHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.settle();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
        String[] titles = {"Songs", "Albums", "Artists", "Playlists", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_tab_title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.rl_playing).getVisibility());
    }
}
