/*
 * Stores the config JSON under one key in the preferences it is given, so each store overwrites
 * the last one; load gives null until a store has run.
 */
package com.solrafen.snappii.application.configloader;

import android.content.SharedPreferences;

/**
 * Keeps the config's JSON in preferences of its own.
 */
public class SettingsConfigCache implements ConfigCache {
    private static final String CONFIG = "config";

    private final SharedPreferences preferences;

    public SettingsConfigCache(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public String load() {
        return preferences.getString(CONFIG, null);
    }

    @Override
    public void store(String configJson) {
        // apply writes in the background, and a load right after it already reads the new JSON.
        preferences.edit().putString(CONFIG, configJson).apply();
    }
}
