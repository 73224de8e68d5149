package com.solrafen.snappii.application;

/**
 * The texts of the loaded app in the device's language, by key.
 */
public interface LocalizationProvider {
    void load();

    /**
     * Null when the app has no text for the key.
     */
    String getString(String key);
}
