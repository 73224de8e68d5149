/*
 * Holds the process-wide location strategy. init picks the saved-current-location strategy when
 * AppPrefs says to use the current location and the constant one otherwise. getStrategy returns it
 * or throws IllegalStateException when init has not run yet.
 */
package com.solrafen.snappii.application.location;

import android.content.Context;

import com.solrafen.snappii.preferences.AppPrefs;

public class LocationProvider {

    private static LocationStrategy STRATEGY;

    public static synchronized void init(Context context, AppPrefs appPrefs) {
        // A later call to init replaces the strategy that is already stored.
        STRATEGY = appPrefs.getUseCurrentLocation()
                ? new SavedCurrentLocationStrategy(context, appPrefs)
                : new ConstantLocationStrategy(appPrefs);
    }

    public static LocationStrategy getStrategy() {
        if (STRATEGY == null) {
            synchronized (LocationStrategy.class) {
                if (STRATEGY == null) {
                    throw new IllegalStateException("LocationStrategy is not initialized. Call init first");
                }
            }
        }
        return STRATEGY;
    }
}
