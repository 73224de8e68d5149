package com.solrafen.snappii.preferences.migration;

import android.content.Context;

import com.solrafen.snappii.preferences.VersionedPrefs;

/**
 * Brings values that an older version of a prefs class stored up to its current layout.
 */
public interface PreferencesMigration<T extends VersionedPrefs> {
    void onUpgrade(T prefs, Context context, int oldVersion, int newVersion);
}
