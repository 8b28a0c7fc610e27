/*
 * Tests the settings screen's outgoing intents and the music service's own controls under
 * Robolectric. The first group starts the app through MainActivity and acts as a user; the second
 * checks the rules underneath, partly by calling MediaButtonIntentReceiver and
 * MusicServiceLocal.onStartCommand directly. Helpers play the host's part: installApps registers
 * activities and intent filters, notificationView inflates the foreground notification so its
 * buttons can be clicked, pressMediaKey hands started service intents to the running service, and
 * focusChange calls the last audio-focus listener. The main and service fields are set by
 * playFirstSong or openSettings, and helpers that read them need one of these called first.
 */
package com.garmerex.offline.mp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.activities.SettingsActivity;
import com.garmerex.offline.mp3.music.service.MediaButtonIntentReceiver;
import com.garmerex.offline.mp3.music.service.MediaKeyCommand;
import com.garmerex.offline.mp3.music.service.MusicServiceLocal;
import com.garmerex.offline.mp3.music.service.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The settings screen, and the player service's own controls: its notification, media buttons,
 * audio focus and what follows when a song ends. The samples list as Climb, Morning Tide, Night
 * Swim, Open Sky on the Songs tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Stays null until a test or playFirstSong sets it; playFirstSong skips installing when it is
     * already set, so a test can install, drive the service and then play.
     */
    private MusicServiceLocal service;

    // ---- jobs, from the app's start ----

    @Test
    public void settingsOpensFromTheFavoritesPageAndItsRowsReachTheirApps() throws Exception {
        Activity settings = openSettings();
        assertTrue(DeviceHost.texts(settings.getWindow().getDecorView()).contains("Version 1.0"));
        // Apps are registered after Settings has opened, since resolution happens only when a row
        // is tapped.
        installApps(true, true, true);

        // With a chooser and a mail app present, feedback starts a chooser wrapping a mailto
        // SENDTO intent that carries the subject.
        Intent feedback = click(settings, R.id.ll_settings_feedback);
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Feedback on Offline Music Player", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With the store registered, the rate and more-apps rows use the market scheme.
        assertEquals("market://details?id=com.garmerex.andlocalmusic",
                click(settings, R.id.ll_settings_rate).getDataString());
        assertTrue(click(settings, R.id.ll_settings_moreapp).getDataString().startsWith("market://developer?id="));

        // Both ACTION_SEND apps are offered: the chooser's main intent targets one package, and
        // EXTRA_INITIAL_INTENTS holds exactly one intent, for the other.
        Intent share = click(settings, R.id.ll_settings_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent first = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", first.getPackage());
        assertEquals("http://play.google.com/store/apps/details?id=com.garmerex.andlocalmusic",
                first.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] more = share.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, more.length);
        assertEquals("com.google.android.gm", ((Intent) more[0]).getPackage());
    }

    @Test
    public void theNotificationShowsTheSongAndItsButtonsControlPlayback() throws Exception {
        playFirstSong();
        // The notification shows the song's title and artist.
        assertEquals(Arrays.asList("Climb", "Ann Arbor"), DeviceHost.texts(notificationView()));

        // Each notification click also updates the mini player, which is checked beside the
        // notification.
        clickNotification(R.id.notify_btn_next);
        assertEquals("Morning Tide", service.getCurrentSong().getTitle());
        assertEquals(Arrays.asList("Morning Tide", "Ann Arbor"), DeviceHost.texts(notificationView()));
        assertEquals(Arrays.asList("Morning Tide", "Ann Arbor"), miniPlayerTexts());

        // The play button toggles between paused and started, and its icon flips between play and
        // pause in the notification and the mini player.
        clickNotification(R.id.notify_btn_play);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        assertEquals(R.drawable.ic_play_min, iconOf(notificationView().findViewById(R.id.notify_btn_play)));
        assertEquals(R.drawable.ic_play_min, iconOf(main.findViewById(R.id.playing_play)));
        clickNotification(R.id.notify_btn_play);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(R.drawable.ic_pause_min, iconOf(main.findViewById(R.id.playing_play)));

        // Previous from Morning Tide goes back to Climb.
        clickNotification(R.id.notify_btn_prev);
        assertEquals(Arrays.asList("Climb", "Ann Arbor"), miniPlayerTexts());

        // Closing releases the player, leaves the foreground, removes every notification and
        // resets the mini player to its play icon.
        clickNotification(R.id.notif_btn_close_notif);
        assertEquals(PlayerState.RELEASE, service.getPlayerState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(notifications().isEmpty());
        assertEquals(R.drawable.ic_play_min, iconOf(main.findViewById(R.id.playing_play)));
    }

    @Test
    public void mediaButtonsReachTheServiceAsItsMediaKeyCommands() throws Exception {
        playFirstSong();
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(Arrays.asList("Morning Tide", "Ann Arbor"), miniPlayerTexts());
        // The headset hook toggles pause, and previous from paused both changes the song and
        // starts playback again.
        pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Climb", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
    }

    @Test
    public void losingAudioFocusPausesAndAShortLossResumesWhenFocusComesBack() throws Exception {
        playFirstSong();
        // A transient loss pauses and the later gain resumes, with the mini player's icon
        // following each change.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        assertEquals(R.drawable.ic_play_min, iconOf(main.findViewById(R.id.playing_play)));
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(R.drawable.ic_pause_min, iconOf(main.findViewById(R.id.playing_play)));
    }

    @Test
    public void whenASongEndsTheNextOneFollows() throws Exception {
        playFirstSong();
        DeviceHost.settle(2500); // Climb lasts 2 s
        // Still started after the wait, so the next song began on its own, and both views show it.
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(Arrays.asList("Morning Tide", "Ann Arbor"), miniPlayerTexts());
        assertEquals(Arrays.asList("Morning Tide", "Ann Arbor"), DeviceHost.texts(notificationView()));
    }

    // ---- the rules these rest on ----

    @Test
    public void settingsWithoutTheAppsFallsBackToTheWebOrItsMessage() throws Exception {
        Activity settings = openSettings();
        // Only the browser is registered. Feedback starts nothing and shows a toast, rate and
        // more-apps fall back to https links the browser resolves, and share starts nothing.
        installApps(false, false, false);
        assertNull(click(settings, R.id.ll_settings_feedback));
        assertEquals("No email app is installed", ShadowToast.getTextOfLatestToast());
        assertEquals("https://play.google.com/store/apps/details?id=com.garmerex.andlocalmusic",
                click(settings, R.id.ll_settings_rate).getDataString());
        assertTrue(click(settings, R.id.ll_settings_moreapp).getDataString()
                .startsWith("https://play.google.com/store/apps/developer?id="));
        assertNull(click(settings, R.id.ll_settings_share));
    }

    @Test
    public void focusLossesOnlyResumeWhatAShortLossInterrupted() throws Exception {
        playFirstSong();
        // A duckable loss leaves playback running, while a full loss pauses it and a later gain
        // does not restart it.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        // Paused by the user before a short loss: the gain does not start it.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
    }

    @Test
    public void mediaKeysMapToCommandsOnPressOnly() {
        // Each row pairs a key code with the MediaKeyCommand the receiver should send for it.
        Object[][] keys = {
                {KeyEvent.KEYCODE_HEADSETHOOK, MediaKeyCommand.CMDTOGGLEPAUSE},
                {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, MediaKeyCommand.CMDTOGGLEPAUSE},
                {KeyEvent.KEYCODE_MEDIA_PLAY, MediaKeyCommand.CMDPLAY},
                {KeyEvent.KEYCODE_MEDIA_PAUSE, MediaKeyCommand.CMDPAUSE},
                {KeyEvent.KEYCODE_MEDIA_STOP, MediaKeyCommand.CMDSTOP},
                {KeyEvent.KEYCODE_MEDIA_NEXT, MediaKeyCommand.CMDNEXT},
                {KeyEvent.KEYCODE_MEDIA_PREVIOUS, MediaKeyCommand.CMDPREVIOUS},
        };
        MediaButtonIntentReceiver receiver = new MediaButtonIntentReceiver();
        for (Object[] key : keys) {
            // Each down press should start exactly one service intent; getNextStartedService
            // removes it, so the next pass reads only its own.
            receiver.onReceive(app, mediaButton(KeyEvent.ACTION_DOWN, (Integer) key[0]));
            Intent command = shadowOf(app).getNextStartedService();
            assertEquals("ACTION_MEDIA_KEY_EVENT_ALM", command.getAction());
            assertEquals(key[1], command.getSerializableExtra("MEDIA_KEY_EVENT_ALM"));
        }
        // Neither a key release nor a non-media key starts anything, so no intent is left queued.
        receiver.onReceive(app, mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        receiver.onReceive(app, mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mediaKeysWaitForAPlaylistAndStopWorksInEveryState() throws Exception {
        // Only installed, with no MainActivity started, so the service has no playlist yet.
        DeviceHost.install();
        service = DeviceHost.service;
        service.onStartCommand(command(MediaKeyCommand.CMDPLAY), 0, 1);
        assertEquals(PlayerState.IDLE, service.getPlayerState()); // no playlist yet: dropped

        playFirstSong();
        // Stop moves the player to STOPPED, and play-pause then starts it again.
        service.onStartCommand(command(MediaKeyCommand.CMDSTOP), 0, 1);
        assertEquals(PlayerState.STOPPED, service.getPlayerState());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        // After the notification's close the player is gone; a stop key then changes nothing.
        clickNotification(R.id.notif_btn_close_notif);
        service.onStartCommand(command(MediaKeyCommand.CMDSTOP), 0, 1);
        assertEquals(PlayerState.RELEASE, service.getPlayerState());
    }

    @Test
    public void playingAfterCloseBringsTheNotificationBack() throws Exception {
        playFirstSong();
        clickNotification(R.id.notif_btn_close_notif);
        // The mini player's play button after close starts playback and brings back one
        // notification.
        main.findViewById(R.id.playing_play).performClick();
        DeviceHost.settle(300);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(1, notifications().size());
        assertEquals(Arrays.asList("Climb", "Ann Arbor"), DeviceHost.texts(notificationView()));
        // The notification's content PendingIntent opens MainActivity.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void theSleepTimerEndsPlaybackAndZeroCancelsIt() throws Exception {
        playFirstSong();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The timer takes an absolute elapsedRealtime instant, and setting 0 removes the pending
        // alarm without touching playback.
        service.setTimer(SystemClock.elapsedRealtime() + 60000);
        service.setTimer(0);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(PlayerState.STARTED, service.getPlayerState());

        service.setTimer(SystemClock.elapsedRealtime() + 60000);
        // The shadow AlarmManager only records alarms, so the test sends the scheduled
        // PendingIntent itself.
        alarms.getNextScheduledAlarm().operation.send();
        DeviceHost.settle(100);
        assertEquals(PlayerState.RELEASE, service.getPlayerState());
        // Firing releases the player, resets the timer to 0 and clears the notification.
        assertEquals(0, service.getTimer());
        assertTrue(notifications().isEmpty());
    }

    // ---- helpers: the app's start, and the host's part ----

    /** Starts the app and taps the first row of the Songs tab (Climb). */
    private void playFirstSong() throws Exception {
        if (service == null) {
            DeviceHost.install();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = DeviceHost.service;
        DeviceHost.settle();
        RecyclerView songs = (RecyclerView) main.findViewById(R.id.rv_song);
        RecyclerView.ViewHolder first = null;
        // The loop polls up to 20 times, 500 ms each, laying the list out again each pass. Adapter
        // position 1, not 0, holds Climb, and if it never appears, first stays null and the click
        // throws.
        for (int wait = 0; first == null && wait < 20; wait++) { // the songs load in the background
            DeviceHost.settle(500);
            songs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            songs.layout(0, 0, 1080, 1920);
            first = songs.findViewHolderForAdapterPosition(1);
        }
        first.itemView.performClick();
        DeviceHost.settle(300);
        assertEquals("Climb", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(Arrays.asList("Climb", "Ann Arbor"), miniPlayerTexts());
    }

    /** Starts the app, shows the Favorites page and taps its settings button. */
    private Activity openSettings() throws Exception {
        // Installs every time, so openSettings must not follow another install in the same test.
        DeviceHost.install();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.settle();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4, false);
        DeviceHost.settle(500);
        main.findViewById(R.id.ib_favorite_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The intent the Favorites button started is used to build SettingsActivity, since
        // Robolectric only records it.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** The activity the row's tap started, or null. */
    private static Intent click(Activity activity, int row) {
        // getNextStartedActivity removes the recorded intent and returns null when the tap started
        // nothing.
        activity.findViewById(row).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The device's apps: a browser always; the system chooser, a mail app that also shares (Gmail),
     * Twitter and the store when asked. Unresolved intents then fail as on a device.
     */
    private void installApps(boolean chooser, boolean mailAndShare, boolean store) {
        // With activity checking on, starting an intent that no registered filter matches fails as
        // on a device instead of being recorded.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A browser for https VIEW intents is always present.
        addApp(pm, "com.android.chrome/.Main", Intent.ACTION_VIEW, null, "https");
        if (chooser) {
            addApp(pm, "android/com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER, null, null);
        }
        if (mailAndShare) {
            addApp(pm, "com.google.android.gm/.ComposeActivityGmail", Intent.ACTION_SENDTO, null, "mailto");
            // One component can carry several filters; the mail app gets both SENDTO mailto and
            // SEND text/plain.
            addApp(pm, "com.google.android.gm/.ComposeActivityGmail", Intent.ACTION_SEND, "text/plain", null);
            addApp(pm, "com.twitter.android/.ComposerActivity", Intent.ACTION_SEND, "text/plain", null);
        }
        if (store) {
            addApp(pm, "com.android.vending/.AssetBrowserActivity", Intent.ACTION_VIEW, null, "market");
        }
    }

    private static void addApp(ShadowPackageManager pm, String component, String action, String type,
                               String scheme) {
        // Components are in "package/.Class" form, where a leading dot in the class is taken
        // relative to the package.
        ComponentName name = ComponentName.unflattenFromString(component);
        pm.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(action);
        // The DEFAULT category is added because an implicit startActivity intent only matches
        // filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (type != null) {
                filter.addDataType(type);
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A malformed MIME type is rethrown unchecked, so callers need not handle
            // IntentFilter's checked exception.
            throw new IllegalArgumentException(e);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(name, filter);
    }

    private List<String> miniPlayerTexts() {
        return DeviceHost.texts(main.findViewById(R.id.rl_playing));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** The service's notification as the system UI shows it. */
    private View notificationView() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's RemoteViews are inflated afresh on each call into a
        // throwaway parent. Clicking these views sends the button PendingIntents, and the texts
        // reflect the latest notification.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /** A tap on a notification button: the system UI sends the PendingIntent it carries. */
    private void clickNotification(int button) {
        notificationView().findViewById(button).performClick();
        DeviceHost.settle(300);
    }

    private static int iconOf(View button) {
        // Returns the resource id the button's drawable was created from, so play and pause icons
        // can be told apart.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    private static Intent mediaButton(int action, int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        return intent;
    }

    private static Intent command(MediaKeyCommand command) {
        // Uses the same action and extra key the receiver sends, letting a test feed the service
        // without the receiver.
        return new Intent("ACTION_MEDIA_KEY_EVENT_ALM").putExtra("MEDIA_KEY_EVENT_ALM", command);
    }

    /**
     * A media key pressed: the system sends the button to the registered receiver, which starts the
     * service with the command; the host then delivers the started intents to the running service.
     */
    private void pressMediaKey(int keyCode) {
        Intent button = mediaButton(KeyEvent.ACTION_DOWN, keyCode);
        // An explicit component makes the broadcast reach the receiver without a registered
        // filter.
        button.setComponent(new ComponentName(app, MediaButtonIntentReceiver.class));
        app.sendBroadcast(button);
        DeviceHost.settle(100);
        Intent started;
        // Robolectric records startService calls without running them, so every queued intent is
        // handed to the running service until none remain.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, 1);
        }
        DeviceHost.settle(300);
    }

    /** The host's focus change, given to the listener of the service's last focus request. */
    private void focusChange(int change) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Needs a focus request from the service first, which playback made in playFirstSong;
        // otherwise there is no last request and this throws.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        DeviceHost.settle(300);
    }
}
