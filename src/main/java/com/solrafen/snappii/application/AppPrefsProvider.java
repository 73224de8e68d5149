package com.solrafen.snappii.application;

import com.solrafen.snappii.preferences.AppPrefs;

/**
 * Gives the prefs of the loaded app.
 */
public interface AppPrefsProvider {
    AppPrefs getAppPrefs();
}
