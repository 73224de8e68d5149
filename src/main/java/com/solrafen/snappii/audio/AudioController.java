/*
 * Keeps one process-wide MediaPlayer and moves it through the AudioPlayerState steps.
 * PlaybackSession objects made by createPlaybackSession forward play, pause, stop and seek
 * requests back into it. Playing a session whose track ID matches the current one resumes or
 * restarts the existing player. Any other track resets the player, destroys the old session and
 * runs the chain setDataSource, prepareAsync, onPrepared, startPlayer. The playerState field is
 * shared with every session, which reads it to decide whether position, duration and seeking may
 * be asked of the player. Audio focus is requested on each start and abandoned on pause, stop and
 * reset, and losing focus pauses playback.
 */
package com.solrafen.snappii.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import timber.log.Timber;

/**
 * Singleton class to control audio playback
 */
public class AudioController implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Created lazily by getInstance with double-checked locking on the class; later calls ignore
     * their Context argument.
     */
    private static AudioController instance;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Session currently bound to the player; null before the first play and after play(null).
     */
    private PlaybackSession playbackSession;
    /**
     * The declaration order of AudioPlayerState is used by the compareTo checks throughout, so
     * this value is read as a stage, not just a label.
     */
    private AudioPlayerState playerState;

    public static AudioController getInstance(Context context) {
        if (AudioController.instance == null) {
            synchronized (AudioController.class) {
                if (AudioController.instance == null) {
                    // The application context is kept so the singleton does not hold an Activity
                    // or Service that passed itself in.
                    AudioController.instance = new AudioController(context.getApplicationContext());
                }
            }
        }
        return AudioController.instance;
    }

    /**
     * Private constructor
     */
    private AudioController(Context context) {
        this.audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        initMediaPlayer();
    }

    private void initMediaPlayer()
    {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Callbacks come back to this singleton, so a fresh player built by releasePlayer is wired
        // the same way.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    /**
     * Plays track or resumes it if current playback session track ID is the same
     *
     * @param playbackSession {@link PlaybackSession} to play or null to stop
     */
    private void play(PlaybackSession playbackSession)
    {
        if (playbackSession == null)
        {
            reset();
            destroyPlaybackSession();
        }
        else
        {
            Timber.d("Play track Id = " + playbackSession.getTrack().getId());
            // A matching track ID reuses the loaded player rather than loading again, even when
            // the session object is a new one.
            if ((this.playbackSession != null) && playbackSession.getTrack().getId().equals(this.playbackSession.getTrack().getId()))
            {
                resume(playbackSession);
            }
            else
            {
                // Reset before swapping sessions so the old source is dropped and the state
                // becomes NOT_INITIALIZED, which prepareAndPlay needs in order to load the new
                // URL.
                reset();
                destroyPlaybackSession();
                this.playbackSession = playbackSession;
                prepareAndPlay(playbackSession);
            }
        }
    }

    /**
     * Resume player if it was paused. If it was not initialized - plays track.
     * @param playbackSession {@link PlaybackSession} to play
     */
    private void resume(PlaybackSession playbackSession)
    {
        // NOT_INITIALIZED, INITIALIZED and PREPARING have nothing ready to start, so the track is
        // loaded again; PREPARED, PLAYING, PAUSED and STOPPED go straight to startPlayer.
        if (mediaPlayer == null || playerState.compareTo(AudioPlayerState.PREPARED) < 0)
        {
            // From INITIALIZED or PREPARING the player is cleared first; for example a resume
            // during PREPARING releases the half-prepared player and begins a new prepare.
            if (!AudioPlayerState.NOT_INITIALIZED.equals(playerState))
            {
                reset();
            }
            this.playbackSession = playbackSession;
            prepareAndPlay(this.playbackSession);
        }
        else
        {
            this.playbackSession = playbackSession;
            startPlayer();
        }
    }

    /**
     * Starts player
     */
    private void startPlayer()
    {
        Timber.d("Start player for trackId = " + playbackSession.getTrack().getId());
        // Focus is requested on every start, even when already playing; the result is not checked,
        // so playback starts whether or not focus is granted.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (mediaPlayer.isPlaying())
        {
            Timber.d("Media player is playing");
        }
        else
        {
            try
            {
                // From STOPPED this restarts at position 0, because stopPlayer seeked there.
                mediaPlayer.start();
                playerState = AudioPlayerState.PLAYING;
            }
            catch (IllegalStateException e)
            {
                // On failure playerState keeps its previous value.
                Timber.d(e, "Error start player");
            }
        }
    }

    /**
     * Creates playback session
     * @param track {@link AudioTrack} to create playback session
     * @return {@link PlaybackSession}
     */
    public PlaybackSession createPlaybackSession(AudioTrack track)
    {
        // The new session is neither played nor bound as current until its play method is called.
        return new PlaybackSessionImpl(track);
    }

    /**
     * Destroys current playback session and sets it to null
     */
    private void destroyPlaybackSession()
    {
        if (this.playbackSession != null)
        {
            this.playbackSession.destroy();
            this.playbackSession = null;
        }
    }

    /**
     * Stops the player
     */
    private void stop()
    {
        // NOT_INITIALIZED and INITIALIZED have nothing loaded to stop, and no session is notified
        // in that case.
        if (this.playerState.compareTo(AudioPlayerState.PREPARING) < 0)
        {
            Timber.d("Player is not initialized");
        }
        else
        {
            // A player still preparing is released and rebuilt instead of paused, leaving it
            // NOT_INITIALIZED, so the next play loads the track again.
            if (AudioPlayerState.PREPARING.equals(this.playerState))
            {
                releasePlayer();
            }
            else
            {
                stopPlayer();
            }
            notifyStopped();
        }
    }

    /**
     * Resets player
     */
    private void reset()
    {
        // Same split as stop: a pending prepareAsync is handled by releasing the player, any other
        // state by MediaPlayer.reset.
        if (AudioPlayerState.PREPARING.equals(this.playerState))
        {
            releasePlayer();
        }
        else
        {
            resetPlayer();
        }
    }

    /**
     * Pauses player
     */
    private void pause()
    {
        // Only PLAYING or PAUSED can pause; a second pause from PAUSED pauses again and notifies
        // the session again.
        if (AudioPlayerState.PLAYING.equals(this.playerState) || AudioPlayerState.PAUSED.equals(this.playerState))
        {
            Timber.d("Pause player");
            pausePlayer();
            notifyPaused();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        this.playerState = AudioPlayerState.PREPARED;
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // End of track takes the normal stop path, so the player rewinds to 0 and the session gets
        // notifyStop.
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        String errorInfo = "on error: " + what + ", " + extra;
        Timber.e(errorInfo);
        // Reset leaves NOT_INITIALIZED, so the next play of the same track reloads it through
        // resume.
        reset();
        notifyError();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Notifies current {@link PlaybackSession} that is is stopped
     */
    private void notifyStopped()
    {
        if (this.playbackSession != null)
        {
            this.playbackSession.notifyStop();
        }
    }

    /**
     * Notifies current {@link PlaybackSession} that is is paused
     */
    private void notifyPaused()
    {
        if (this.playbackSession != null)
        {
            this.playbackSession.notifyPaused();
        }
    }

    /**
     * Notifies current {@link PlaybackSession} that there is an error
     */
    private void notifyError()
    {
        if (this.playbackSession != null)
        {
            this.playbackSession.notifyError();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            // Regaining focus does not resume playback and ducking is not handled; only full and
            // transient loss pause.
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    /**
     * Prepares player to play
     */
    private void prepareAndPlay(PlaybackSession playbackSession)
    {
        if (mediaPlayer == null)
        {
            initMediaPlayer();
        }
        // Each step runs only if the previous one left the expected state: a failed setDataSource
        // keeps NOT_INITIALIZED, so prepare is skipped.
        if (AudioPlayerState.NOT_INITIALIZED.equals(playerState))
        {
            setDataSource(playbackSession.getTrack().getUrl());
        }
        if (AudioPlayerState.INITIALIZED.equals(playerState))
        {
            prepare();
        }
    }

    /**
     * Sets data source
     * @param url Audio file url
     */
    public void setDataSource(String url)
    {
        try
        {
            mediaPlayer.setDataSource(url);
            Timber.d("Load audio from " + url);
            playerState = AudioPlayerState.INITIALIZED;
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
        {
            Timber.e(e, "Error set data source");
        }
    }

    /**
     * Prepares player to play
     */
    public void prepare()
    {
        try
        {
            mediaPlayer.prepareAsync();
            // The state is set once prepareAsync returns; playback begins later in onPrepared.
            playerState = AudioPlayerState.PREPARING;
        }
        catch (IllegalStateException e)
        {
            Timber.e(e, "Error prepare");
        }
    }

    /**
     * Pauses player and releases audio focus
     */
    private void pausePlayer()
    {
        mediaPlayer.pause();
        this.audioManager.abandonAudioFocus(this);
        playerState = AudioPlayerState.PAUSED;
    }

    /**
     * Stops player and releases audio focus
     */
    private void stopPlayer()
    {
        Timber.d("Stop player");
        // Pause plus a seek to 0 is used instead of MediaPlayer.stop, which keeps the player
        // prepared so a later start works without preparing again.
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        this.audioManager.abandonAudioFocus(this);
        playerState = AudioPlayerState.STOPPED;
    }

    /**
     * Resets player to NOT_INITIALIZED state and releases audio focus
     */
    private void resetPlayer()
    {
        Timber.d("Reset player");
        mediaPlayer.reset();
        this.audioManager.abandonAudioFocus(this);
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    /**
     * Releases player and reinitialize it
     */
    private void releasePlayer()
    {
        Timber.d("Release player");
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A new player is built at once so mediaPlayer is non-null for the next call.
        initMediaPlayer();
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    public PlaybackSession getCurrentPlaying() {
        return this.playbackSession;
    }

    /**
     * Non-static inner class: every session reads and drives the controller's shared player and
     * state, whether or not it is the session currently bound.
     */
    private class PlaybackSessionImpl extends PlaybackSession
    {
        public PlaybackSessionImpl(AudioTrack songToPlay)
        {
            super(songToPlay);
        }

        @Override
        public int getCurrentPosition()
        {
            // Returns 0 only while PREPARING; every other state, NOT_INITIALIZED included, asks
            // the player directly.
            return canGetCurrentPosition() ?
                    AudioController.this.mediaPlayer.getCurrentPosition() :
                    0;
        }

        private boolean isPlayerReady()
        {
            return AudioController.this.playerState.compareTo(AudioPlayerState.PREPARED) >= 0;
        }

        private boolean canGetDuration()
        {
            return isPlayerReady();
        }

        private boolean canGetCurrentPosition()
        {
            return (AudioController.this.playerState != AudioPlayerState.PREPARING);
        }

        private boolean canSeekTo()
        {
            return (AudioController.this.playerState == AudioPlayerState.PREPARED ||
                    AudioController.this.playerState == AudioPlayerState.PLAYING ||
                    AudioController.this.playerState == AudioPlayerState.PAUSED);
        }

        @Override
        public int getDuration()
        {
            // Returns 0 before PREPARED.
            return canGetDuration() ?
                    AudioController.this.mediaPlayer.getDuration() :
                    0;
        }

        @Override
        public boolean isPlaying()
        {
            // True for PREPARING, PREPARED and PLAYING; false for NOT_INITIALIZED, INITIALIZED,
            // PAUSED and STOPPED.
            return AudioController.this.playerState.compareTo(AudioPlayerState.PREPARING) >= 0 &&
                   AudioController.this.playerState.compareTo(AudioPlayerState.PAUSED) < 0;
        }

        @Override
        public void play()
        {
            AudioController.this.play(this);
        }

        @Override
        public void pause()
        {
            AudioController.this.pause();
        }

        @Override
        public void stop()
        {
            AudioController.this.stop();
        }

        @Override
        public void seekTo(int time)
        {
            // Requests in any other state are dropped silently.
            if (canSeekTo())
            {
                AudioController.this.mediaPlayer.seekTo(time);
            }
        }
    }

    /**
     * Audio player inner state
     */
    private enum AudioPlayerState
    {
        /**
         * Declaration order matters: checks such as "before PREPARED" compare ordinals, so a new
         * state must be placed by stage.
         */
        NOT_INITIALIZED,
        INITIALIZED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPPED
    }
}
