package com.solrafen.snappii.audio;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.SView;

/**
 * Helpers for the app's audio tracks.
 */
public final class AudioUtils {
    private AudioUtils() {
    }

    /**
     * The id of the track that a player view plays: the same file in the same control and view
     * gives the same id, so that a view shown again finds the playback that it started.
     */
    public static String createAudioId(String path, Control control, SView view) {
        return control.getControlId() + "/" + view.getControlId() + "/" + path;
    }
}
