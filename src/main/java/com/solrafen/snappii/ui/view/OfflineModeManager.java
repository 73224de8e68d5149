package com.solrafen.snappii.ui.view;

import android.content.SharedPreferences;

import com.solrafen.snappii.preferences.PreferenceManager;

/**
 * Whether the user chose to work offline; the choice is kept across starts.
 */
public class OfflineModeManager {
    private static final String PREFERENCES = "offlineMode";
    private static final String OFFLINE = "offline";
    private static final OfflineModeManager INSTANCE = new OfflineModeManager();

    private volatile boolean offline;

    public static OfflineModeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Takes up the choice that was kept.
     */
    public void init() {
        offline = preferences().getBoolean(OFFLINE, false);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getSharedPreferences(PREFERENCES);
    }
}
