package com.solrafen.snappii.audio;

/**
 * Told by a {@link PlaybackSession} when its playback stops, pauses, fails or ends.
 */
public interface PlaybackSessionListener {
    void onStop();

    void onPause();

    void onError();

    void onDestroy();
}
