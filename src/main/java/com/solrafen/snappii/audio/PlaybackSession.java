package com.solrafen.snappii.audio;

/**
 * The playback of one track, controlled by AudioController; one listener at a time follows it.
 */
public abstract class PlaybackSession {
    private final AudioTrack track;
    private PlaybackSessionListener listener;

    protected PlaybackSession(AudioTrack track) {
        this.track = track;
    }

    public AudioTrack getTrack() {
        return track;
    }

    public void bindListener(PlaybackSessionListener listener) {
        this.listener = listener;
    }

    public void unbindListener() {
        this.listener = null;
    }

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract boolean isPlaying();

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void seekTo(int time);

    void notifyStop() {
        if (listener != null) {
            listener.onStop();
        }
    }

    void notifyPaused() {
        if (listener != null) {
            listener.onPause();
        }
    }

    void notifyError() {
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Called when the controller drops this session; the listener is told and then unbound.
     */
    void destroy() {
        if (listener != null) {
            listener.onDestroy();
        }
        listener = null;
    }
}
