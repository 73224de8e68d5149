/*
 * Rx filter predicate that passes a new location only when LocationUtils.isBetterLocation rates it
 * better than the location stored in AppPrefs.
 */
package com.solrafen.snappii.application.location;

import android.location.Location;

import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.utils.LocationUtils;

import rx.functions.Func1;

class BetterLocation implements Func1<Location, Boolean> {

    private final AppPrefs appPrefs;

    public BetterLocation(AppPrefs appPrefs) {
        this.appPrefs = appPrefs;
    }

    @Override
    public Boolean call(Location newLocation) {
        // Read on every call, so each fix is compared with the latest saved location, not with one
        // captured at construction.
        Location oldLocation = appPrefs.getCurrentLocation();
        return LocationUtils.isBetterLocation(newLocation, oldLocation);
    }
}
