/*
 * Runs local music playback as an Android bound service. It holds the playlist, current song and
 * position, drives a MediaPlayerWrapper, and picks the next song from the shuffle and repeat
 * settings. Clients bind through LocalBinder and call play, pause, resume and the next/previous
 * methods directly. Notification buttons, media keys and a sleep-timer alarm reach the same
 * methods through broadcast receivers and onStartCommand. Audio focus is requested before playback
 * and the focus listener pauses or resumes as focus comes and goes. onCreate must run first, since
 * it creates the binder, the player, the receivers and the audioManager that everything else uses.
 */
package com.garmerex.offline.mp3.music.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.MainActivity;
import com.garmerex.offline.mp3.music.model.Song;
import com.garmerex.offline.mp3.music.storage.SongLoader;
import com.garmerex.offline.mp3.music.ui.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicServiceLocal extends Service {

    /**
     * Receives the notification button broadcasts; it is registered in onCreate and unregistered
     * in onDestroy.
     */
    private ControlReceiver controlReceiver;
    /**
     * Built once by buildNotification and then reused; its contentView is edited in place on each
     * state change and reposted through startForeground.
     */
    private Notification notification;
    /**
     * Set after the first build attempt so later updates only change the existing views;
     * stopPlayback clears it so the next update builds a fresh notification.
     */
    private boolean notificationShown = false;
    private boolean shuffle;
    /**
     * Null until set; playAfterCompletion turns null into REPEAT_NONE, while playNext and
     * playPrevious only test for REPEAT_ALL.
     */
    private RepeatMode repeatMode;
    private long timerMillis;//alarm trigger time, 0 when no timer is set
    /**
     * Non-null while a sleep timer is armed; setTimer registers it on demand and cancelTimer
     * unregisters it and sets it back to null.
     */
    private TimerReceiver timerReceiver;
    private AlarmManager alarmManager;
    private IBinder binder;
    private AudioManager audioManager;
    /**
     * Used from ICE_CREAM_SANDWICH on; legacyRemoteClient takes its place on older releases, so
     * only one of the two is created.
     */
    private RemoteControlClient remoteClient;
    /**
     * Null after stopPlayback, clearPlayer or onDestroy; the getters then return defaults such as
     * state RELEASE, and play or onBind create a new player.
     */
    private MediaPlayerWrapper player;
    private List<Song> playlist;
    /**
     * Stored for clients through setPosition and getPosition; the next/previous logic does not
     * read it and finds the current index with indexOfSong instead.
     */
    private int position;
    private Random random;
    private String playlistTitle;
    /**
     * Set only when a transient focus loss pauses playback, so regaining focus restarts only what
     * that loss paused.
     */
    private boolean resumeAfterFocus = false;
    private Song currentSong;
    private LegacyRemoteClient legacyRemoteClient;
    /**
     * Null until the first focus callback, so the first play or resume always requests focus.
     */
    private AudioFocusState audioFocusState;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    getPlayerState();
                    switch (focusChange) {
                        // On regaining focus, playback resumes only if a transient loss paused it,
                        // and the flag is then cleared.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            //If we were playing when we lost focus, resume
                            if (resumeAfterFocus) {
                                resume();
                            }
                            resumeAfterFocus = false;
                            audioFocusState = AudioFocusState.AUDIOFOCUS_GAIN;
                            break;
                        // A permanent loss pauses without setting resumeAfterFocus, so gaining
                        // focus later does not restart playback.
                        case AudioManager.AUDIOFOCUS_LOSS: {
                            audioFocusState = AudioFocusState.AUDIOFOCUS_LOSS;
                            if (isPlaying()) {
                                pause();
                            }
                        }
                        break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            //Lost focus for a short time
                            audioFocusState = AudioFocusState.AUDIOFOCUS_LOSS_TRANSIENT;
                            if (isPlaying()) {
                                resumeAfterFocus = true;
                                pause();
                            }
                            break;

                        // Ducking only records the new state; the volume is not changed here.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            //Lost focus for a short time
                            audioFocusState = AudioFocusState.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                            break;

                    }
                }
            };

    /**
     * Routes hardware media buttons to MediaButtonIntentReceiver and sets up the lock-screen
     * transport controls. The same PendingIntent feeds whichever client suits the platform
     * release. Both clients advertise play, pause, play/pause, next, previous and stop.
     */
    private void registerRemoteControl() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName remoteReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(remoteReceiver);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(remoteReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            remoteClient = new RemoteControlClient(mediaPendingIntent);
            audioManager.registerRemoteControlClient(remoteClient);
            remoteClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        } else {
            legacyRemoteClient = new LegacyRemoteClient(mediaPendingIntent);
            legacyRemoteClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        }
    }

    /**
     * Fills the notification layout with the song's album art, title and artist. The art is
     * decoded down to the thumbnail dimension to keep the bitmap small. Missing or undecodable art
     * falls back to the default song image. A null song or null views leave the layout untouched.
     */
    private void updateNotificationViews(Song song, RemoteViews remoteViews) {
        if (song == null || remoteViews == null) return;
        byte[] artData = song.getAlbumArt();
        if (artData != null) {
            int imageSize = (int) getResources().getDimension(R.dimen.dp_thumbnail_image_size);
            Bitmap thumbnail = BitmapUtils.decodeSampledBitmap(artData, imageSize, imageSize);
            if (thumbnail != null) {
                remoteViews.setImageViewBitmap(R.id.app_icon, thumbnail);
            } else {
                remoteViews.setImageViewResource(R.id.app_icon, R.drawable.ic_img_song_default);
            }
        } else {
            remoteViews.setImageViewResource(R.id.app_icon, R.drawable.ic_img_song_default);
        }
        remoteViews.setTextViewText(R.id.notify_song_name, song.getTitle());
        remoteViews.setTextViewText(R.id.notify_artist, song.getArtist());
    }

    /**
     * Maps the player state onto the two states a remote control shows. Idle-like states show
     * paused, while PREPARING and STARTED show playing and also push the title, artist and
     * duration. The duration is 0 while preparing, because getDuration returns 0 in that state.
     * editMetadata(true) starts from empty metadata, so fields from the previous song do not
     * linger. ERROR and RELEASE match no case and change nothing.
     */
    private void updateRemoteControlClient(PlayerState playerState) {
        switch (playerState) {
            case IDLE:
            case INITIALIZED:
            case PAUSED:
            case STOPPED:
            case COMPLETED:
                remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;
            case PREPARING:
            case STARTED:
                remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(true);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle());
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist());
                editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getDuration());
                editor.apply();
                break;
        }
    }

    /**
     * Same state mapping as updateRemoteControlClient, applied to the client used before
     * ICE_CREAM_SANDWICH.
     */
    private void updateLegacyRemoteClient(PlayerState playerState) {
        switch (playerState) {
            case IDLE:
            case INITIALIZED:
            case PAUSED:
            case STOPPED:
            case COMPLETED:
                legacyRemoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;
            case PREPARING:
            case STARTED:
                legacyRemoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                LegacyRemoteClient.MetadataEditor editor = legacyRemoteClient.editMetadata(true);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle());
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist());
                editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getDuration());
                editor.apply();

                break;
        }
    }

    /**
     * The actions registered here must match the intents bound to the notification buttons in
     * buildNotification, or button taps will not reach ControlReceiver.
     */
    private void registerControlReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaybackAction.ACTION_CLOSE.action);
        filter.addAction(PlaybackAction.ACTION_PLAY_PAUSE.action);
        filter.addAction(PlaybackAction.ACTION_NEXT.action);
        filter.addAction(PlaybackAction.ACTION_PREVIOUS.action);
        controlReceiver = new ControlReceiver(this);
        registerReceiver(controlReceiver, filter);
    }

    /**
     * Builds the ongoing notification once. Its buttons broadcast PlaybackAction intents, and
     * tapping it brings MainActivity to the front. Any exception leaves notification null, which
     * updateNotification treats as having nothing to post.
     */
    private void buildNotification() {
        if (getPlaylist() != null) {
            try {
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_remoteview);
                if (remoteViews != null) {
                    // The four button PendingIntents share request code 0 but differ by action, so
                    // each stays a distinct intent.
                    remoteViews.setOnClickPendingIntent(R.id.notify_btn_play, PendingIntent.getBroadcast(this, 0, new Intent(PlaybackAction.ACTION_PLAY_PAUSE.action), PendingIntent.FLAG_UPDATE_CURRENT));
                    remoteViews.setOnClickPendingIntent(R.id.notify_btn_prev, PendingIntent.getBroadcast(this, 0, new Intent(PlaybackAction.ACTION_PREVIOUS.action), PendingIntent.FLAG_UPDATE_CURRENT));
                    remoteViews.setOnClickPendingIntent(R.id.notify_btn_next, PendingIntent.getBroadcast(this, 0, new Intent(PlaybackAction.ACTION_NEXT.action), PendingIntent.FLAG_UPDATE_CURRENT));
                    remoteViews.setOnClickPendingIntent(R.id.notif_btn_close_notif, PendingIntent.getBroadcast(this, 0, new Intent(PlaybackAction.ACTION_CLOSE.action), PendingIntent.FLAG_UPDATE_CURRENT));

                    Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
                    // stacking a new copy on top.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 99, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                    if (builder != null) {
                        // From LOLLIPOP on, the status bar draws only the small icon's alpha
                        // channel, so the transparent variant is used there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setSmallIcon(R.mipmap.app_icon_small_transparent);
                        } else {
                            builder.setSmallIcon(R.mipmap.app_icon_small);
                        }
                        builder.setContentIntent(contentIntent)
                                .setTicker(currentSong.getTitle())
                                .setOngoing(true)
                                .setContent(remoteViews)
                                .setContentTitle(currentSong.getTitle())
                                .setAutoCancel(false)
                                .setContentText(currentSong.getArtist());
                        notification = builder.build();
                        if (notification != null) {
                            if (currentSong != null) {
                                updateNotificationViews(currentSong, remoteViews);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Searches linearly and treats two songs as equal when title, artist and path all match, so a
     * different Song instance for the same file is still found. It returns -1 when the song is
     * absent. Callers rely on that value: playNext, for example, then starts at index 0, since -1
     * + 1 = 0.
     */
    public int indexOfSong(Song song, List<Song> list) {
        if (song == null || list == null)
            return 0;
        for (int i = 0; i < list.size(); i++) {
            Song another = list.get(i);
            if ((song.getTitle().equals(another.getTitle()) &&
                    song.getArtist().equals(another.getArtist()) &&
                    song.getPath().equals(another.getPath()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads the songs on first access; if loading yields null, an empty list is kept instead, so
     * this never returns null.
     */
    public List<Song> getPlaylist() {
        if (playlist == null) {
            playlist = SongLoader.loadPlaylistSongs(getApplicationContext(), "");
            if (playlist == null)
                playlist = new ArrayList<>();
        }
        return playlist;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    /**
     * Arms a one-shot sleep timer, and a value of 0 cancels it instead. triggerAtMillis is on the
     * elapsed-realtime clock used by ELAPSED_REALTIME_WAKEUP, e.g. SystemClock.elapsedRealtime()
     * plus 30 minutes, not wall-clock time. Calling again replaces the pending alarm, because
     * FLAG_UPDATE_CURRENT reuses the same PendingIntent and AlarmManager.set replaces an alarm
     * with a matching intent.
     */
    public void setTimer(long triggerAtMillis) {
        timerMillis = triggerAtMillis;

        if (timerMillis == 0) {
            cancelTimer();
        } else {
            // The receiver is registered once per armed timer and kept when the timer is reset.
            if (timerReceiver == null) {
                //reset the listener
                IntentFilter filter = new IntentFilter();
                filter.addAction("ACTION_SET_TIMER_ALM");
                timerReceiver = new TimerReceiver();
                timerReceiver.setService(this);
                registerReceiver(timerReceiver, filter);
            }
            Intent intent = new Intent("ACTION_SET_TIMER_ALM");
            // Request code 0 and this action must match the lookup in cancelTimer, or the alarm
            // could not be found to cancel.
            final PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timerMillis, pi);
        }
    }

    public void setCurrentSong(Song song) {
        currentSong = song;
    }

    /**
     * Builds the notification on first use, then swaps the play button icon to match the state: a
     * pause icon while STARTED, a play icon otherwise. IDLE and INITIALIZED refresh the art, title
     * and artist for a newly loaded song. Each call that has a notification reposts it through
     * startForeground with id 1111, which updates what is shown and keeps the service in the
     * foreground. RELEASE returns early, so a released player does not repost anything.
     */
    public void updateNotification(PlayerState state) {
        if (state == PlayerState.RELEASE) {
            return;
        }
        if (!notificationShown)
            try {
                buildNotification();
                notificationShown = true;
            } catch (Exception ignored) {
            }
        if (notification != null) {
            switch (state) {
                case IDLE:
                case INITIALIZED:
                    updateNotificationViews(currentSong, notification.contentView);
                    break;
                case PREPARING:
                    notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_play_min);
                    break;
                case STARTED:
                    notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_pause_min);
                    break;
                case PAUSED:
                case STOPPED:
                case COMPLETED:
                    notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_play_min);
                    break;
            }
            startForeground(1111, notification);
        }
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setPlaylistTitle(String title) {
        this.playlistTitle = title;
    }

    /**
     * A null list reloads the songs from storage and falls back to an empty list, so the playlist
     * is never left null.
     */
    public void setPlaylist(List<Song> list) {
        if (list != null) {
            playlist = list;
        } else {
            playlist = SongLoader.loadPlaylistSongs(getApplicationContext(), "");
            if (playlist == null)
                playlist = new ArrayList<>();
        }
    }

    public void setShuffle(boolean isShuffle) {
        this.shuffle = isShuffle;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public void seekTo(int position) {
        if (player != null) player.seekTo(position);
    }

    /**
     * The state travels as a serializable enum extra under PLAYER_STATE_ALM to any listener for
     * this action.
     */
    public void broadcastState(PlayerState playerState) {
        Intent intent = new Intent("ACTION_PLAYER_CHANGE_STATE_ALM");
        intent.putExtra("PLAYER_STATE_ALM", playerState);
        sendBroadcast(intent);
    }

    public String getPlaylistTitle() {
        return playlistTitle;
    }

    /**
     * Picks whichever client registerRemoteControl created for this platform release.
     */
    public void updateRemoteControl(PlayerState playerState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            updateRemoteControlClient(playerState);
        } else {
            updateLegacyRemoteClient(playerState);
        }

    }

    public int getPosition() {
        return position;
    }

    public void clearPlayer() {
        player = null;
    }

    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    /**
     * States without a prepared source report 0, so player.getDuration is only called once a
     * source is prepared.
     */
    public int getDuration() {
        int duration;
        switch (getPlayerState()) {
            case IDLE:
            case INITIALIZED:
            case PREPARING:
            case RELEASE:
            case ERROR:
                duration = 0;
                break;
            default:
                duration = player.getDuration();
                break;
        }
        return duration;
    }

    public PlayerState getPlayerState() {
        return player == null ? PlayerState.RELEASE : player.getState();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Requests focus unless it is already held, then restarts the existing player. With no player
     * it falls back to play, which loads currentSong from the beginning.
     */
    public void resume() {
        if (audioFocusState != AudioFocusState.AUDIOFOCUS_GAIN) {
            audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        if (player == null) {
            play();
        } else {
            player.start();
        }
    }

    /**
     * The isPlaying guard makes pausing a player in any other state a no-op.
     */
    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Recreates the player if stopPlayback or clearPlayer dropped it while the service stayed
     * alive; the binder itself comes from onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (player == null) {
            player = new MediaPlayerWrapper(this);
        }
        return binder;
    }

    /**
     * The binder and player must exist before the first bind, and the receivers and remote control
     * registered here stay in place for the service's lifetime.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder();
        player = new MediaPlayerWrapper(this);

        registerControlReceiver();

        random = new Random();
        registerRemoteControl();
    }

    /**
     * The player is released first so no audio plays after the receivers are gone. audioManager is
     * set in onCreate, so it is non-null here. A pending sleep timer and the media button receiver
     * go with the service.
     */
    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        cancelTimer();
        if (controlReceiver != null) {
            unregisterReceiver(controlReceiver);
        }
        // A new ComponentName equal to the one registered identifies the same receiver.
        audioManager.unregisterMediaButtonEventReceiver(
                new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
        stopForeground(true);
        audioManager.abandonAudioFocus(audioFocusListener);
        // The legacy client was never registered with audioManager, so only the newer client is
        // unregistered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            audioManager.unregisterRemoteControlClient(remoteClient);
        }
    }

    /**
     * Handles media key commands sent as ACTION_MEDIA_KEY_EVENT_ALM with a MediaKeyCommand extra,
     * mapping each command to the matching playback method. Commands are ignored until a playlist
     * has been loaded or set. START_STICKY asks the system to recreate the service after it is
     * killed; such a restart may pass a null intent, which is checked here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (playlist != null) {
            if (intent != null) {
                String action = intent.getAction();

                if (action != null) {
                    if ("ACTION_MEDIA_KEY_EVENT_ALM".equals(action)) {
                        MediaKeyCommand command = (MediaKeyCommand) intent.getSerializableExtra("MEDIA_KEY_EVENT_ALM");
                        switch (command) {
                            case CMDPAUSE:
                                pause();
                                break;
                            case CMDPREVIOUS:
                                playPrevious();
                                break;
                            case CMDNEXT:
                                try {
                                    playNext();
                                } catch (Exception ignored) {
                                }
                                break;
                            case CMDSTOP:
                                stop();
                                break;
                            case CMDPLAY:
                                play();
                                break;
                            case CMDTOGGLEPAUSE:
                                togglePlayPause();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Returning false means onRebind is never called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Loads currentSong from the beginning. It requests focus if focus is not held, resets and
     * reuses the player or creates a new one, then sets the file path and prepares it
     * synchronously. A missing file shows a toast and leaves the player reset with no source.
     * Errors are printed and swallowed, so callers never see an exception.
     */
    public void play() {
        if (audioFocusState != AudioFocusState.AUDIOFOCUS_GAIN) {
            audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        if (player == null) {
            player = new MediaPlayerWrapper(this);
        } else {
            player.reset();
        }

        try {
            String filePath = currentSong.getPath();
            File file = new File(filePath);
            if (file.exists()) {
                player.setDataSource(filePath);
                player.prepare();
            } else {
                Toast toast = Toast.makeText(this, R.string.msg_song_not_exist, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Advances one song in order, or picks a different song at random in shuffle mode. At the end
     * of the list it wraps to the first song only under REPEAT_ALL; otherwise it shows a last-song
     * toast and leaves playback as it is. Example: with 5 songs and the current one at index 4,
     * REPEAT_ALL plays index 0.
     */
    public void playNext() {
        if (playlist != null) {
            int currentIndex;
            // equal songs are matched by title, artist and path
            currentIndex = indexOfSong(currentSong, playlist);
            if (shuffle) {
                int nextIndex;
                // Redraws until the pick differs from the current index, so shuffle never repeats
                // a song back to back. A one-song list skips the loop, which could otherwise never
                // find a different index.
                if (playlist.size() > 1) {
                    do {
                        nextIndex = random.nextInt(playlist.size());
                    } while (nextIndex == currentIndex);
                    currentIndex = nextIndex;
                }
                // In a one-song list, currentIndex keeps the value indexOfSong returned, so this
                // check skips the -1 of a missing song and otherwise replays the single song.
                if (currentIndex < playlist.size() && currentIndex >= 0) {
                    currentSong = playlist.get(currentIndex);
                    play();
                }
            } else {
                // A current song that is absent from the list gives -1, so playback starts at
                // index 0.
                if (currentIndex < playlist.size() - 1) {
                    try {
                        currentSong = playlist.get(currentIndex + 1);
                        play();
                    } catch (Exception ignored) {
                    }
                } else {
                    if (repeatMode == RepeatMode.REPEAT_ALL) {
                        currentSong = playlist.get(0);
                        play();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_last_song, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * play prev song
     */
    public void playPrevious() {
        if (playlist != null) {
            int currentIndex;
            currentIndex = indexOfSong(currentSong, playlist);
            if (shuffle) {
                int nextIndex;
                if (playlist.size() > 1) {
                    do {
                        nextIndex = random.nextInt(playlist.size());
                    } while (nextIndex == currentIndex);
                    currentIndex = nextIndex;
                }
                // As in playNext, rules out the -1 left over when the current song is missing
                // from a one-song playlist.
                if (currentIndex < playlist.size() && currentIndex >= 0) {
                    currentSong = playlist.get(currentIndex);
                    play();
                }
            } else {
                // In order, step back one song. At index 0, or when the current song is missing
                // (-1), wrap to the last song only under REPEAT_ALL; for example, with 5 songs it
                // plays index 4.
                if (currentIndex > 0) {
                    currentSong = playlist.get(currentIndex - 1);
                    play();
                } else {
                    if (repeatMode == RepeatMode.REPEAT_ALL) {
                        currentSong = playlist.get(playlist.size() - 1);
                        play();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_first_song, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Chooses what follows a finished song. REPEAT_CURRENT replays it in both modes, and shuffle
     * otherwise picks a different song at random with no end of list. In order, REPEAT_NONE stops
     * after the last song without the toast playNext would show, and REPEAT_ALL wraps to the first
     * song.
     */
    public void playAfterCompletion() {
        if (playlist != null) {
            int currentIndex = indexOfSong(currentSong, playlist);
            if (repeatMode == null) {
                repeatMode = RepeatMode.REPEAT_NONE;
            }
            if (shuffle) {
                if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                    play();
                } else {
                    int nextIndex;
                    if (playlist.size() > 1) {
                        do {
                            nextIndex = random.nextInt(playlist.size());
                        } while (nextIndex == currentIndex);
                        currentIndex = nextIndex;
                    }
                    if (currentIndex < playlist.size() && currentIndex >= 0) {
                        currentSong = playlist.get(currentIndex);
                        play();
                    }
                }
            } else {
                switch (repeatMode) {
                    case REPEAT_NONE:
                        // The bound check keeps playNext from reaching its last-song toast; after
                        // the last song, nothing more plays.
                        if (currentIndex < playlist.size() - 1) {
                            try {
                                playNext();
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                    case REPEAT_CURRENT:
                        play();
                        break;
                    case REPEAT_ALL:
                        if (currentIndex < playlist.size() - 1) {
                            try {
                                playNext();
                            } catch (Exception ignored) {
                            }
                        } else {
                            currentSong = playlist.get(0);
                            play();
                        }
                }
            }
        }
    }

    /**
     * Cancels the timer, drops the notification and releases the player. Clearing
     * notificationShown makes the next updateNotification build a fresh notification. The service
     * itself keeps running, and onBind or play will create a new player.
     */
    public void stopPlayback() {
        cancelTimer();

        stopForeground(true);
        notificationShown = false;

        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * COMPLETED resumes through player.start rather than play. IDLE, PREPARING, ERROR and RELEASE
     * match no case, so with no player the toggle does nothing.
     */
    public void togglePlayPause() {
        switch (getPlayerState()) {
            case INITIALIZED:
            case STOPPED:
                play();
                break;
            case STARTED:
                pause();
                break;
            case COMPLETED:
            case PAUSED:
                resume();
                break;
        }
    }

    /**
     * The broadcast carries no extras, so receivers learn only that a next or previous change
     * happened.
     */
    public void sendNextPrevBroadcast() {
        sendBroadcast(new Intent("ACTION_NEXT_PREV_FROM_SERVICE_ALM"));
    }

    public long getTimer() {
        return timerMillis;
    }

    /**
     * Always resets timerMillis, but only touches the alarm while a receiver is registered.
     * FLAG_NO_CREATE looks up the PendingIntent that setTimer made without creating one, and
     * returns null if none exists. Cancelling both the PendingIntent and the alarm keeps it from
     * firing later. The receiver is then unregistered and set to null, so setTimer registers a
     * fresh one.
     */
    public void cancelTimer() {
        timerMillis = 0;
        if (timerReceiver != null) {
            Intent intent = new Intent();
            intent.setAction("ACTION_SET_TIMER_ALM");
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE);
            if (pi != null) {
                pi.cancel();

                alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pi);
            }
            unregisterReceiver(timerReceiver);
            timerReceiver = null;
        }
    }

    /**
     * Returned from onBind so that clients in the same process can call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {

        public MusicServiceLocal getService() {
            return MusicServiceLocal.this;
        }
    }
}
