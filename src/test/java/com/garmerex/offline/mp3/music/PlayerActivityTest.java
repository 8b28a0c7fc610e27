/*
 * Robolectric tests of PlayerActivity, opened from MainActivity's Songs tab with the songs that
 * DeviceHost loads, and of the background chooser, sleep timer, playlists and favorites it drives.
 * startApp fills the device and settles the main screen. The helpers tap a song, open the player
 * from the mini player bar, and move between the two activities by stepping both
 * ActivityControllers through the lifecycle order a device uses. Assertions read the live
 * MusicServiceLocal held by DeviceHost, the PlaylistManager singleton, Robolectric's shadows of
 * toasts, dialogs, alarms and drawables, and the window manager's view list for popup menus. Each
 * action is followed by DeviceHost.settle, so that posted work and playback position catch up
 * first.
 */
package com.garmerex.offline.mp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.activities.BgChooserActivity;
import com.garmerex.offline.mp3.music.activities.PlayerActivity;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.service.MusicServiceLocal;
import com.garmerex.offline.mp3.music.service.PlayerState;
import com.garmerex.offline.mp3.music.service.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** The player screen, opened from the Songs tab on a playing song (the list: Climb, Morning Tide, Night Swim, Open Sky). */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Both controllers are kept so the helpers can step each screen's lifecycle. main and player
     * are the activities behind them.
     */
    private ActivityController<MainActivity> mainScreen;
    private ActivityController<PlayerActivity> playerScreen;
    private MainActivity main;
    private PlayerActivity player;
    /**
     * The service that DeviceHost built and bound. Tests read playback state straight from it.
     */
    private MusicServiceLocal service;

    @Before
    public void startApp() throws Exception {
        // The host's part: a device's clock runs on its own, while Robolectric's would move on with
        // every frame the spinning cover asks for.
        ShadowChoreographer.setPaused(true);
        // Must come before the activity is built, since setup binds to the service that install
        // makes bindable.
        DeviceHost.install();
        service = DeviceHost.service;
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        DeviceHost.settle();
    }

    /** Taps the song at the list index in the Songs tab. */
    private void tapSong(int index) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        // rv_song is the Songs tab's list. Page 0 is selected first, so its fragment is the one
        // showing.
        RecyclerView songs = (RecyclerView) main.findViewById(R.id.rv_song);
        // Without a layout pass, findViewHolderForAdapterPosition finds no holders.
        layout(songs);
        // Adapter positions run one ahead of the song index. For index 1, position 2 is Morning
        // Tide.
        songs.findViewHolderForAdapterPosition(index + 1).itemView.performClick();
        DeviceHost.settle(300);
    }

    /** Plays Morning Tide and opens the player from the mini player bar. */
    private void openPlayer() {
        // Index 1 is Morning Tide in the order Climb, Morning Tide, Night Swim, Open Sky.
        tapSong(1);
        // rl_playing is the mini player bar, now shown because a song plays.
        main.findViewById(R.id.rl_playing).performClick();
        follow(shadowOf(main).getNextStartedActivity());
    }

    private void follow(Intent intent) {
        // Fails at once if the tap started anything but the player.
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Device order for a new activity covering the old: main pauses, the player is created and
        // resumed, and only then does main stop.
        mainScreen.pause();
        playerScreen = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        mainScreen.stop();
        player = playerScreen.get();
        DeviceHost.settle(300);
    }

    /** Leaves the player with back and returns the texts of the main screen's page. */
    private List<String> backTo(int page) {
        // Back must finish the player before the lifecycles are unwound.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // The return order on a device: the player pauses, main restarts and resumes, then the
        // player stops and is destroyed.
        playerScreen.pause();
        mainScreen.restart().resume();
        playerScreen.stop().destroy();
        ViewPager pages = (ViewPager) main.findViewById(R.id.viewpager);
        pages.setCurrentItem(page);
        // 1500 ms lets the chosen page load its lists before its texts are read.
        DeviceHost.settle(1500);
        // Reads the texts from the view of the fragment the adapter gives for that page, not from
        // the whole pager.
        return DeviceHost.texts(((FragmentPagerAdapter) pages.getAdapter()).getItem(page).getView());
    }

    private static void layout(View view) {
        // An exact 1080×1920 box at the origin gives the view a real size. Nothing is laid out in
        // Robolectric without this.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private View view(int id) {
        return player.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int image(int id) {
        // Compares icons by the resource id the drawable was made from. A drawable made from
        // bytes, such as album art, has a different value.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int... ids) {
        for (int id : ids) {
            view(id).performClick();
            DeviceHost.settle(300);
        }
    }

    private static String toast() {
        // The text of the latest toast, or null if none has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Title, artist, position and duration as the player shows them. */
    private List<String> shown() {
        return Arrays.asList(text(R.id.tv_song_title), text(R.id.tv_song_artist), text(R.id.tv_position),
                text(R.id.tv_duration));
    }

    /** The queue page's rows, the now-playing one marked with "*". */
    private List<String> queue() {
        ListView list = (ListView) view(R.id.lv_playlist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row is built for each position with no recycled view, so every row reflects
            // the adapter's current state.
            View row = list.getAdapter().getView(i, null, list);
            // The row whose iv_item_song_playing is visible is marked, giving for example
            // "*Morning Tide".
            boolean playing = row.findViewById(R.id.iv_item_song_playing).getVisibility() == View.VISIBLE;
            rows.add((playing ? "*" : "") + ((TextView) row.findViewById(R.id.tv_item_song_title)).getText());
        }
        return rows;
    }

    /** The list of the popup menu shown last: the top window the window manager holds. */
    private static ListView popup() {
        // mViews holds the root view of each window added, in the order added, so the last one is
        // the popup opened most recently.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        View top = windows.get(windows.size() - 1);
        layout(top);
        return DeviceHost.find(top, ListView.class);
    }

    private static List<String> popupItems() {
        ListAdapter items = popup().getAdapter();
        return IntStream.range(0, items.getCount())
                .mapToObj(i -> ((MenuItem) items.getItem(i)).getTitle().toString().trim()).collect(Collectors.toList());
    }

    private static void choose(String title) {
        // Looks up the title on every call, so it works on whichever popup is on top at that
        // moment.
        int at = popupItems().indexOf(title);
        // On a miss, the message lists the items actually offered.
        assertTrue(title + " in " + popupItems(), at >= 0);
        // Passes the index as both position and id. No view is needed for the click.
        popup().performItemClick(null, at, at);
        DeviceHost.settle(100);
    }

    /** Types the name into the new-playlist dialog and taps Add. */
    private static void newPlaylist(String name) {
        // The "+" entry opens the dialog that names a new playlist.
        choose("+");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditText is found by type inside its decor view.
        DeviceHost.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceHost.settle(100);
    }

    private AlertDialog timerDialog() {
        tap(R.id.ib_timer);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) player.getSystemService(Context.ALARM_SERVICE));
    }

    private List<String> tracks(String playlist) {
        // The titles of the tracks PlaylistManager holds for the named playlist, in stored order.
        return PlaylistManager.getInstance(main).getTracks(playlist).stream().map(Song::getTitle)
                .collect(Collectors.toList());
    }

    @Test
    public void showsTheSongWithItsMovingPositionAndSeeksWhereDragged() {
        openPlayer();
        // Morning Tide is a 3-second WAV, so its duration reads 00:03 and its position starts at
        // 00:00.
        assertEquals(Arrays.asList("Morning Tide", "Ann Arbor", "00:00", "00:03"), shown());
        DeviceHost.settle(1200);
        SeekBar seekBar = (SeekBar) view(R.id.sb_progress);
        assertEquals("00:01", text(R.id.tv_position));
        // The bar is in percent of the song: 1200 ms of 3000 ms is 40.
        assertTrue(seekBar.getProgress() >= 40);

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Replays a drag: start tracking, move to 80, report the change as from the user, then
        // release.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(80);
        drag.onProgressChanged(seekBar, 80, true);
        // The label follows the drag before release: 80% of 3000 ms is 2400 ms, shown as 00:02.
        assertEquals("00:02", text(R.id.tv_position));
        drag.onStopTrackingTouch(seekBar);
        DeviceHost.settle(300);
        // The service seeks to the whole second under the dragged place: 2 s of the 3 s song.
        assertTrue(service.getCurrentPosition() >= 2000);
        // 2000 ms of 3000 ms is about 66.7%, so the bar reads at least 66 once the seek lands.
        assertTrue(seekBar.getProgress() >= 66);
    }

    @Test
    public void playPauseNextAndPreviousMoveTheSongTheQueueAndTheCover() {
        openPlayer();
        ImageView cover = (ImageView) view(R.id.iv_song_avatar);
        // While playing, the play button shows the pause icon and the cover has an animation
        // running.
        assertEquals(R.drawable.ic_pause_max, image(R.id.ib_play));
        assertNotNull(cover.getAnimation());

        DeviceHost.settle(1000);
        tap(R.id.ib_play);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        assertEquals(R.drawable.ic_play_max, image(R.id.ib_play));
        // Pausing removes the cover's animation as well as switching the icon.
        assertNull(cover.getAnimation());
        int pausedAt = service.getCurrentPosition();
        DeviceHost.settle(1000);
        // The position must not move while paused, even after a second passes.
        assertEquals(pausedAt, service.getCurrentPosition());
        tap(R.id.ib_play);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        // Play goes on from where the song was paused.
        assertTrue(service.getCurrentPosition() >= pausedAt);
        // Resumes near 1 s, where the pause happened, not from the start.
        assertEquals("00:01", text(R.id.tv_position));
        assertEquals(R.drawable.ic_pause_max, image(R.id.ib_play));
        assertNotNull(cover.getAnimation());

        tap(R.id.ib_next);
        // Next moves to Night Swim, a 4-second song, starting at 00:00.
        assertEquals(Arrays.asList("Night Swim", "Ann Arbor", "00:00", "00:04"), shown());
        // The queue keeps its order, and only the playing mark moves.
        assertEquals(Arrays.asList("Climb", "Morning Tide", "*Night Swim", "Open Sky"), queue());
        tap(R.id.ib_prev);
        assertEquals("Morning Tide", service.getCurrentSong().getTitle());
        assertEquals(Arrays.asList("Climb", "*Morning Tide", "Night Swim", "Open Sky"), queue());
        // Next and previous keep the cover's animation running.
        assertNotNull(cover.getAnimation());
    }

    @Test
    public void coverAndQueuePagesDrawAgainWhenThePagerMakesTheirViewsAnew() {
        tapSong(1);
        ByteArrayOutputStream art = new ByteArrayOutputStream();
        // An 8×8 PNG is enough to give the song album art that differs from the default cover.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, art);
        // The art is set on the service's current song before the player opens, so the player
        // draws it from the start.
        service.getCurrentSong().setAlbumArt(art.toByteArray());
        main.findViewById(R.id.rl_playing).performClick();
        follow(shadowOf(main).getNextStartedActivity());
        ViewPager pages = (ViewPager) view(R.id.vp_playlist);
        // Page 0 of vp_playlist is the queue, so queue() reads real rows.
        pages.setCurrentItem(0);
        assertEquals(4, queue().size());
        // The cover shows the song's art, not ic_img_song_default_big.
        assertNotEquals(R.drawable.ic_img_song_default_big, image(R.id.iv_song_avatar));

        // What the pager does to a page that leaves its range and comes back.
        FragmentManager fragments = player.getSupportFragmentManager();
        for (int page = 0; page < 2; page++) {
            Fragment fragment = ((FragmentPagerAdapter) pages.getAdapter()).getItem(page);
            // commitNow runs each transaction at once, so the attach finds the fragment already
            // detached and its view is built anew.
            fragments.beginTransaction().detach(fragment).commitNow();
            fragments.beginTransaction().attach(fragment).commitNow();
        }
        // Flipping away and back makes the pager show the rebuilt pages.
        pages.setCurrentItem(1);
        pages.setCurrentItem(0);
        // The rebuilt queue still marks Morning Tide, and the rebuilt cover still shows the art.
        assertEquals(Arrays.asList("Climb", "*Morning Tide", "Night Swim", "Open Sky"), queue());
        assertNotEquals(R.drawable.ic_img_song_default_big, image(R.id.iv_song_avatar));
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesNoneAllOne() {
        openPlayer();
        assertFalse(service.isShuffle());
        assertEquals(R.drawable.ic_no_shuffter, image(R.id.ib_shuffle));
        // Each shuffle tap flips the service flag and the icon together.
        tap(R.id.ib_shuffle);
        assertTrue(service.isShuffle());
        assertEquals(R.drawable.ic_shuffter_sel, image(R.id.ib_shuffle));
        tap(R.id.ib_shuffle);
        assertFalse(service.isShuffle());

        assertEquals(R.drawable.ic_no_repeat, image(R.id.ib_repeat));
        // From REPEAT_NONE, taps step to REPEAT_ALL, then REPEAT_CURRENT, then back to
        // REPEAT_NONE. Each step checks the service mode and the icon.
        RepeatMode[] modes = {RepeatMode.REPEAT_ALL, RepeatMode.REPEAT_CURRENT, RepeatMode.REPEAT_NONE};
        int[] icons = {R.drawable.ic_repeat_all, R.drawable.ic_repeat_one, R.drawable.ic_no_repeat};
        for (int i = 0; i < modes.length; i++) {
            tap(R.id.ib_repeat);
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(icons[i], image(R.id.ib_repeat));
        }
    }

    @Test
    public void favoriteAddsToAndRemovesFromFavoritesAsTheirTabsShow() {
        openPlayer();
        assertEquals(R.drawable.ic_favorite, image(R.id.ib_favorite));
        // The first tap adds the song to Favorites and lights the heart.
        tap(R.id.ib_favorite);
        assertEquals("Added to favorites", toast());
        assertEquals(R.drawable.ic_favorite_active, image(R.id.ib_favorite));
        assertEquals(Collections.singletonList("Morning Tide"), tracks("Favorites"));
        // Page 4 of the main pager lists Favorites: its name, then the song's title, artist and
        // duration.
        assertEquals(Arrays.asList("Favorites", "Morning Tide", "Ann Arbor", "00:03"), backTo(4));

        tapSong(1); // the playing song, tapped again, opens the player
        follow(shadowOf(main).getNextStartedActivity());
        // The heart stays lit when the player reopens on the same song.
        assertEquals(R.drawable.ic_favorite_active, image(R.id.ib_favorite));
        tap(R.id.ib_favorite);
        assertEquals("Removed from favorites", toast());
        assertEquals(R.drawable.ic_favorite, image(R.id.ib_favorite));
        assertTrue(tracks("Favorites").isEmpty());
        // Once the last favorite is removed, the page shows "No songs".
        assertEquals(Arrays.asList("Favorites", "No songs"), backTo(4));
    }

    @Test
    public void addsToAPlaylistFromTheMenuAndTheAddButton() {
        openPlayer();
        tap(R.id.ib_more);
        // The more menu offers four entries while the queue is not Favorites.
        assertEquals(Arrays.asList("Add to playlist", "Add to favorites", "Set as ringtone", "Sound effects"),
                popupItems());
        choose("Add to playlist");
        // No playlists exist yet, so the submenu holds only "+".
        assertEquals(Collections.singletonList("+"), popupItems());
        newPlaylist("");
        // An empty name is refused with a toast and creates nothing.
        assertEquals("Playlist name cannot be empty", toast());
        newPlaylist("Road");
        // The dialog closes onto the menu again, which now offers the new playlist.
        assertEquals(Arrays.asList("Road", "+"), popupItems());
        choose("Road");
        assertEquals("Added to the playlist", toast());
        // Choosing the new playlist adds the playing song to it.
        assertEquals(Collections.singletonList("Morning Tide"), tracks("Road"));

        // The add button opens the same playlist menu.
        tap(R.id.ib_add_song);
        assertEquals(Arrays.asList("Road", "+"), popupItems());
        newPlaylist("Road");
        assertEquals("A playlist with this name already exists", toast());
        // A second "Road" is refused, so one playlist remains. Favorites was never created here.
        assertEquals(1, PlaylistManager.getInstance(player).getAllPlaylists().size());
    }

    @Test
    public void playlistPageListsTheQueueAndPlaysTheChosenSong() {
        openPlayer();
        ((ViewPager) view(R.id.vp_playlist)).setCurrentItem(0);
        // The dots show which page is current: green for the queue page, white for the player
        // page.
        assertEquals(R.drawable.dot_green, image(R.id.iv_playlist_indicator));
        assertEquals(R.drawable.dot_white, image(R.id.iv_player_indicator));
        assertEquals(Arrays.asList("Climb", "*Morning Tide", "Night Swim", "Open Sky"), queue());

        ((ListView) view(R.id.lv_playlist)).performItemClick(null, 3, 3);
        DeviceHost.settle(300);
        // Open Sky, by Ben Cole, is the 5-second sample.
        assertEquals(Arrays.asList("Open Sky", "Ben Cole", "00:00", "00:05"), shown());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(Arrays.asList("Climb", "Morning Tide", "Night Swim", "*Open Sky"), queue());
    }

    @Test
    public void backgroundChooserPagesAndSetsTheBackgroundKeptForTheNextStart() {
        openPlayer();
        View background = view(R.id.rl_app_bg);
        // bg1 is the background before any choice.
        assertEquals(R.drawable.bg1, shadowOf(background.getBackground()).getCreatedFromResId());
        tap(R.id.ib_bg);
        // The chooser is built from the intent the player started, so its result can be delivered
        // back against that intent.
        Intent chooserIntent = shadowOf(player).getNextStartedActivity();
        BgChooserActivity chooser = Robolectric.buildActivity(BgChooserActivity.class, chooserIntent).setup().get();
        View previous = chooser.findViewById(R.id.iv_pre_bg);
        View next = chooser.findViewById(R.id.iv_next_bg);
        ViewPager pages = (ViewPager) chooser.findViewById(R.id.vp_bg_chooser);
        // On the first page, previous is hidden.
        assertEquals(View.GONE, previous.getVisibility());
        for (int i = 0; i < 12; i++) {
            next.performClick();
        }
        // Twelve taps end on the last page, where next is hidden.
        assertEquals(View.GONE, next.getVisibility());
        for (int i = 0; i < 10; i++) {
            previous.performClick();
        }
        // Ten steps back land on page 2, so the last page is index 12. Had next stopped short, the
        // count would differ.
        assertEquals(2, pages.getCurrentItem());
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        chooser.findViewById(R.id.btn_set_bg).performClick();
        // Setting the background finishes the chooser with its result.
        assertTrue(chooser.isFinishing());
        // receiveResult passes the chooser's code and intent to the player, as if it had returned
        // to the player.
        shadowOf(player).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        // Page 2 corresponds to bg3.
        assertEquals(R.drawable.bg3, shadowOf(background.getBackground()).getCreatedFromResId());
        // A fresh PlayerActivity shows bg3 too, so the choice is stored and not only held by the
        // old screen.
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals(R.drawable.bg3,
                shadowOf(again.findViewById(R.id.rl_app_bg).getBackground()).getCreatedFromResId());
    }

    @Test
    public void sleepTimerEndsPlaybackWhenItsTimeComes() {
        openPlayer();
        // Two repeat taps give REPEAT_CURRENT, so the song loops and only the timer can stop it.
        tap(R.id.ib_repeat, R.id.ib_repeat);
        assertEquals(RepeatMode.REPEAT_CURRENT, service.getRepeatMode());
        AlertDialog dialog = timerDialog();
        // Item 1 is the 15-minute choice. Picking it closes the dialog.
        dialog.getListView().performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        long stopAt = SystemClock.elapsedRealtime() + 15 * 60000L;
        // The alarm is set for exactly 15 minutes after the current elapsed time.
        assertEquals(stopAt, alarms().peekNextScheduledAlarm().triggerAtTime);

        // Moving the clock to the trigger time alone does not fire the alarm. The song is still
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stopAt - SystemClock.elapsedRealtime()));
        assertEquals("Morning Tide", service.getCurrentSong().getTitle());
        // PREPARING is accepted as well as playing, since the repeating song may be caught between
        // plays.
        assertTrue(service.isPlaying() || service.getPlayerState() == PlayerState.PREPARING);
        // Firing the alarm by hand releases the player, restores the play icon and clears the
        // service's timer.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        DeviceHost.settle(300);
        assertEquals(PlayerState.RELEASE, service.getPlayerState());
        assertEquals(R.drawable.ic_play_max, image(R.id.ib_play));
        assertEquals(0, service.getTimer());
        // 3.5 s is longer than the 3-second song, so nothing restarted playback after the stop.
        DeviceHost.settle(3500);
        assertFalse(service.isPlaying());
        // Play still works after the timer has released the player.
        tap(R.id.ib_play);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
    }

    @Test
    public void sleepTimerOffCancelsIt() {
        openPlayer();
        // A timer 61 s ahead is shown as "2 min": one minute and one second is rounded up.
        service.setTimer(SystemClock.elapsedRealtime() + 61000);
        AlertDialog dialog = timerDialog();
        assertEquals("Stop music in 2 min", title(dialog));
        // 61 s matches none of the choices, so no item is checked.
        assertEquals(-1, dialog.getListView().getCheckedItemPosition());
        // Item 3 is the 45-minute choice.
        dialog.getListView().performItemClick(null, 3, 3);
        // The new choice replaces the alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 45 * 60000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        // Item 0 is off. It clears the timer and removes the alarm.
        timerDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(0, service.getTimer());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        dialog = timerDialog();
        assertEquals("Stop music", title(dialog));
        // With no timer set, the title drops the time and the off item is checked.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
    }

    @Test
    public void setsTheSongAsRingtone() {
        openPlayer();
        tap(R.id.ib_more);
        choose("Set as ringtone");
        assertEquals("[Morning Tide] is set as ringtone", toast());
        // The default ringtone URI must point at the song's media store row, with IS_RINGTONE set
        // to 1.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = player.getContentResolver().query(ringtone, new String[]{MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Morning Tide", row.getString(0));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void equalizerWithoutAHandlerShowsItsMessage() {
        openPlayer();
        // The host's part: no installed app handles the audio effect panel.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(R.id.ib_more);
        choose("Sound effects");
        assertEquals("Sound effects are not supported on this device", toast());
    }

    // The rules the jobs rest on.

    @Test
    public void aSongsEndShowsTheNextSongAndTheLastOneEndsOnThePlayIcon() {
        openPlayer();
        // After 3 s the 3-second Morning Tide has ended and the player shows the next song.
        DeviceHost.settle(3000);
        assertEquals(Arrays.asList("Night Swim", "Ann Arbor", "00:00", "00:04"), shown());
        assertEquals(Arrays.asList("Climb", "Morning Tide", "*Night Swim", "Open Sky"), queue());

        ((ListView) view(R.id.lv_playlist)).performItemClick(null, 3, 3);
        // Open Sky is last in the queue and lasts 5 s, so 5.5 s takes it to its end.
        DeviceHost.settle(5500);
        assertEquals(PlayerState.COMPLETED, service.getPlayerState());
        assertEquals("Open Sky", text(R.id.tv_song_title));
        // The last song stays shown with the play icon. Nothing wraps to the first song.
        assertEquals(R.drawable.ic_play_max, image(R.id.ib_play));
        tap(R.id.ib_play);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        // Play restarts the same last song.
        assertEquals("Open Sky", text(R.id.tv_song_title));
    }

    @Test
    public void favoriteNeedsTitleArtistAndPathAndItsMenuEntryHidesForFavorites() {
        // Same title and artist as Morning Tide, but a different path.
        Song copy = new Song(0, "Morning Tide", "Ann Arbor", "Blue Lake", "3000", "/elsewhere/Morning Tide.wav");
        PlaylistManager.getInstance(main).createPlaylist("Favorites");
        PlaylistManager.getInstance(main).addTracks(Collections.singletonList(copy), "Favorites");
        openPlayer();
        // The stored copy does not count as this song's favorite, so the heart stays plain.
        assertEquals(R.drawable.ic_favorite, image(R.id.ib_favorite));

        service.setPlaylistTitle("Favorites");
        tap(R.id.ib_more);
        // With Favorites as the current playlist, the menu drops "Add to favorites".
        assertEquals(Arrays.asList("Add to playlist", "Set as ringtone", "Sound effects"), popupItems());
    }

    @Test
    public void aFavoriteAddedToTheExistingFavoritesCountsInThePlaylistsTab() {
        PlaylistManager.getInstance(main).createPlaylist("Favorites");
        ViewPager pages = (ViewPager) main.findViewById(R.id.viewpager);
        pages.setCurrentItem(3);
        DeviceHost.settle(1500);
        // The pre-made Favorites is empty, so the Playlists page does not show "1 song".
        assertFalse(DeviceHost.texts(pages).contains("1 song"));
        openPlayer();
        tap(R.id.ib_favorite);
        // Favoriting adds to the existing Favorites, and its count shows on return.
        assertTrue(backTo(3).contains("1 song"));
    }

    @Test
    public void aNewPlaylistCalledFavoritesIsKeptApartFromTheBuiltInOne() {
        openPlayer();
        tap(R.id.ib_favorite);
        tap(R.id.ib_add_song);
        // The favorite tap made the built-in Favorites. A new playlist named "Favorites" is still
        // accepted alongside it.
        newPlaylist("Favorites");
        // The menu then offers both entries, "Favorites" and "favorites", before "+".
        assertEquals(Arrays.asList("Favorites", "favorites", "+"), popupItems());
        newPlaylist("favorites");
        assertEquals("A playlist with this name already exists", toast());
        // The repeat of "favorites" is refused, so there are two playlists in all.
        assertEquals(2, PlaylistManager.getInstance(player).getAllPlaylists().size());
    }

}
