package com.solrafen.snappii.ui.view;

import android.content.Context;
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
    private volatile boolean loadingInProgress;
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

    /**
     * Switches offline work on or off, as the preload buttons with offline mode do, keeps the
     * choice and tells the listeners; while a preload runs, nothing changes.
     */
    public void changeButtonsState(Context context) {
        if (loadingInProgress) {
            return;
        }
        offline = !offline;
        preferences().edit().putBoolean(OFFLINE, offline).apply();
        for (OfflineStateChangeListener listener : listeners) {
            listener.onOfflineStateChange();
        }
    }

    /**
     * Whether a preload of data for offline work runs now.
     */
    public void setLoadingInProgress(boolean loadingInProgress) {
        this.loadingInProgress = loadingInProgress;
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
