package com.solrafen.snappii.application;

import com.solrafen.snappii.preferences.AppPrefs;

/**
 * The prefs of the loaded app, by its id; values that an older version stored are migrated the
 * first time they are asked for.
 */
public class DefaultAppPrefsProvider implements AppPrefsProvider {
    private final SnappiiAppModule appModule;
    private AppPrefs appPrefs;

    public DefaultAppPrefsProvider(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public synchronized AppPrefs getAppPrefs() {
        if (appPrefs == null) {
            appPrefs = new AppPrefs(appModule.getApplicationContext(), String.valueOf(appModule.getAppId()));
            appPrefs.migrate(appModule.getApplicationContext());
        }
        return appPrefs;
    }
}
