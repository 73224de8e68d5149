package com.solrafen.snappii.ui.view;

import android.content.SharedPreferences;

import com.solrafen.snappii.preferences.PreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the user chose to work offline; the choice is kept across starts.
 */
public class OfflineModeManager {
    private static final String PREFERENCES = "offlineMode";
    private static final String OFFLINE = "offline";
    private static final OfflineModeManager INSTANCE = new OfflineModeManager();

    private volatile boolean offline;
    private final List<OfflineStateChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Told when the user switches offline work on or off.
     */
    public interface OfflineStateChangeListener {
        void onOfflineStateChange();
    }

    public static OfflineModeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Takes up the choice that was kept.
     */
    public void init() {
        offline = preferences().getBoolean(OFFLINE, false);
    }

    /**
     * Whether the user works offline.
     */
    public boolean isOffline() {
        return offline;
    }

    public void registerStateChangedListener(OfflineStateChangeListener listener) {
        listeners.add(listener);
    }

    public void unregisterStateChangedListener(OfflineStateChangeListener listener) {
        listeners.remove(listener);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getSharedPreferences(PREFERENCES);
    }
}
