package com.solrafen.snappii.application.location;

import android.location.Address;
import android.location.Location;

import rx.Observable;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * Where the app takes the user's location, address and distance unit from.
 */
public interface LocationStrategy {
    void initLocation(Location location, Address address);

    Location getLocation();

    Address getAddress();

    String getDistanceUnits();

    void setDistanceUnits(String distanceUnits);

    void subscribeToUpdates();

    void unsubscribeToUpdates();

    /**
     * Emits one location.
     */
    Observable<Location> singleUpdate();

    /**
     * Emits whether the location can be read: permissions granted and location settings on.
     */
    Observable<Boolean> checkLocation(RxPermissionDispatcherActivity activity);
}
