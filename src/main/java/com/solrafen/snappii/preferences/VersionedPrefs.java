package com.solrafen.snappii.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.snappii.preferences.migration.PreferencesMigration;
import com.solrafen.snappii.preferences.migration.PreferencesMigrationManager;

/**
 * Preferences kept in Android SharedPreferences, whose layout has a version of its own. The
 * version that wrote the stored values is kept beside them, so values written by an older layout
 * are migrated once.
 */
public abstract class VersionedPrefs {
    private static final String VERSION_KEY = "prefsVersion";

    protected abstract SharedPreferences getSharedPreferences();

    /**
     * The version of the layout this class writes.
     */
    public abstract int getImplementationVersion();

    /**
     * Runs the migration of this class (PreferencesMigrationManager finds it by name) when the
     * stored values come from an older version, then records the current one. Prefs that hold
     * nothing yet only get the current version.
     */
    public void migrate(Context context) {
        SharedPreferences preferences = getSharedPreferences();
        int current = getImplementationVersion();
        if (!preferences.contains(VERSION_KEY) && preferences.getAll().isEmpty()) {
            preferences.edit().putInt(VERSION_KEY, current).apply();
            return;
        }
        int stored = preferences.getInt(VERSION_KEY, 1);
        if (stored < current) {
            PreferencesMigration<VersionedPrefs> migration = PreferencesMigrationManager.create(context, this);
            if (migration != null) {
                migration.onUpgrade(this, context, stored, current);
            }
            preferences.edit().putInt(VERSION_KEY, current).apply();
        }
    }
}
