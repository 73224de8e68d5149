package com.solrafen.snappii.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.snappii.SnappiiApplication;

/**
 * The app's preferences files.
 */
public final class PreferenceManager {
    private PreferenceManager() {
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return SnappiiApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Where the config of an app, for one user, is kept; the key is "appId_userId".
     */
    public static SharedPreferences getConfigStoragePreferences(String key) {
        return getSharedPreferences("config_" + key);
    }
}
