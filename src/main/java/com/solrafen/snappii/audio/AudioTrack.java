package com.solrafen.snappii.audio;

/**
 * A track that AudioController plays: where the audio is and the id that tells two tracks apart.
 */
public class AudioTrack {
    private final String url;
    private final String id;

    public AudioTrack(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }
}
