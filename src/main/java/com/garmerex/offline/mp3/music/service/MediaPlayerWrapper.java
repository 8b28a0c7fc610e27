package com.garmerex.offline.mp3.music.service;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that keeps its own PlayerState. Every change is passed to the service's
 * broadcastState, updateNotification and updateRemoteControl. prepare works in the background
 * (PREPARING) and starts playback once the media is prepared (STARTED); the end of a track goes
 * to the service's playAfterCompletion.
 */
public class MediaPlayerWrapper extends MediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MusicServiceLocal service;
    private PlayerState state;

    /**
     * A new player is IDLE. That first state is not reported, so creating the player shows no
     * notification.
     */
    public MediaPlayerWrapper(MusicServiceLocal service) {
        super();
        this.service = service;
        state = PlayerState.IDLE;
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    /**
     * The field is set before the service is told, so getState already returns the new state while
     * the three calls run.
     */
    private void setState(PlayerState state) {
        this.state = state;
        service.broadcastState(state);
        service.updateNotification(state);
        service.updateRemoteControl(state);
    }

    public PlayerState getState() {
        return state;
    }

    @Override
    public void reset() {
        super.reset();
        setState(PlayerState.IDLE);
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        super.setDataSource(path);
        setState(PlayerState.INITIALIZED);
    }

    /**
     * Prepares without blocking; onPrepared starts playback.
     */
    @Override
    public void prepare() throws IllegalStateException {
        // PREPARING is reported before prepareAsync. This call returns at once, so a caller must
        // not call start after it.
        setState(PlayerState.PREPARING);
        prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        // The state changes only after super returns. When MediaPlayer throws
        // IllegalStateException, the old state is kept and nothing is reported.
        super.start();
        setState(PlayerState.STARTED);
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        setState(PlayerState.PAUSED);
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        setState(PlayerState.STOPPED);
    }

    @Override
    public void release() {
        super.release();
        // The state is still reported after release, so the notification and remote control learn
        // the player is gone.
        setState(PlayerState.RELEASE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins as soon as preparation ends, with the same reporting as a direct start.
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED is reported before the service picks the next track, so any state set by
        // playAfterCompletion comes after it.
        setState(PlayerState.COMPLETED);
        service.playAfterCompletion();
    }

    /**
     * The error is handled here, so no completion follows it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setState(PlayerState.ERROR);
        // The player stays in ERROR. MediaPlayer needs reset before it can take a new data source.
        return true;
    }
}
