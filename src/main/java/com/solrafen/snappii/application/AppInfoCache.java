package com.solrafen.snappii.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.snappii.SnappiiApplication;

/**
 * The last app info that the server gave, as JSON, by app key, kept on the device.
 */
public class AppInfoCache {
    private static final String PREFERENCES = "appInfoCache";

    /**
     * Null when nothing is kept for the key.
     */
    public String load(String appKey) {
        return preferences().getString(appKey, null);
    }

    public void store(String json, String appKey) {
        preferences().edit().putString(appKey, json).apply();
    }

    private SharedPreferences preferences() {
        return SnappiiApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
