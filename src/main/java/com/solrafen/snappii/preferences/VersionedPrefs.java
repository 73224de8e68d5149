package com.solrafen.snappii.preferences;

import android.content.SharedPreferences;

/**
 * Preferences kept in Android SharedPreferences, whose layout has a version of its own.
 */
public abstract class VersionedPrefs {

    protected abstract SharedPreferences getSharedPreferences();

    /**
     * The version of the layout this class writes.
     */
    public abstract int getImplementationVersion();
}
