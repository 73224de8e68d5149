package com.solrafen.snappii.application.configloader;

/**
 * Keeps the loaded app's config on the device for loads without the server.
 */
public interface ConfigCache {
    /**
     * The config's JSON as it was kept; null when none was.
     */
    String load();

    void store(String configJson);
}
