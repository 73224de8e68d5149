/*
 * Base location strategy that keeps the current location, address and distance unit in AppPrefs
 * rather than in fields. Each getter reads back whatever was last written by initLocation,
 * setDistanceUnits or the protected setters. Subclasses decide how new positions arrive and store
 * them through setLocation and setAddress.
 */
package com.solrafen.snappii.application.location;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.preferences.AppPrefs;

public abstract class AbstractLocationStrategy implements LocationStrategy {

    /**
     * Protected so subclasses can use the same store, for example by passing it to a filter that
     * compares against the saved location.
     */
    protected AppPrefs appPrefs;

    public AbstractLocationStrategy(AppPrefs appPrefs) {
        this.appPrefs = appPrefs;
    }

    @Override
    public void initLocation(Location location, Address address) {
        appPrefs.setCurrentLocation(location);
        appPrefs.setCurrentAddress(address);
    }

    @Override
    public Location getLocation() {
        return appPrefs.getCurrentLocation();
    }

    @Override
    public Address getAddress() {
        return appPrefs.getCurrentAddress();
    }

    @Override
    public String getDistanceUnits() {
        return appPrefs.getDistanceUnit();
    }

    @Override
    public void setDistanceUnits(String distanceUnits) {
        appPrefs.setDistanceUnit(distanceUnits);
    }

    protected void setLocation(Location location) {
        appPrefs.setCurrentLocation(location);
    }

    protected void setAddress(Address address) {
        appPrefs.setCurrentAddress(address);
    }

}
