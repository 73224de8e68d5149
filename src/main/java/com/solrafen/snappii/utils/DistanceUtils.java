/*
 * Measures straight-line distance in kilometres between an address and the device location held by
 * the application, through Android's Location.distanceBetween. Also converts between kilometres,
 * metres, miles and yards. A missing address or location gives 0 with a warning, so a zero result
 * does not always mean the two points coincide.
 */
package com.solrafen.snappii.utils;

import android.location.Location;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Address;

import timber.log.Timber;

public class DistanceUtils {

    public static double calcDistanceFromCurrentLocation(Address address) {

        double currentDistance = 0d;

        if (address == null) {
            Timber.w("Address is null");
            return currentDistance;
        }

        Location currentLocation = SnappiiApplication.getInstance().getLocation();

        if (currentLocation == null) {
            Timber.w("Current location is null");
            return currentDistance;
        }

        double currentAddressLocationLatitude = address.getLatitude();
        double currentAddressLocationLongitude = address.getLongitude();
        double currentLocationLatitude = currentLocation.getLatitude();
        double currentLocationLongitude = currentLocation.getLongitude();

        currentDistance = calcDistance(currentAddressLocationLatitude, currentAddressLocationLongitude,
                currentLocationLatitude, currentLocationLongitude);

        return currentDistance;
    }

    // note km returned
    public static double calcDistance(double location1Lat, double location1Lon, double location2Lat, double location2Lon) {
        float[] res = new float[1];
        // distanceBetween writes metres as a float into res[0], so the result has float precision
        // before it is converted to km.
        Location.distanceBetween(location1Lat, location1Lon, location2Lat, location2Lon, res);
        return m2km(res[0]);
    }

    public static double km2mi(double km) {
        // mi2km divides by the same factor, so the two conversions invert each other; for example,
        // 10 km gives 6.21371192 mi.
        return km * 0.621371192;
    }

    public static double mi2km(double mi) {
        return mi / 0.621371192;
    }

    public static double km2m(double km) {
        return km * 1000;
    }

    public static double m2km(double m) {
        return m / 1000;
    }

    public static double mi2yd(double mi) {
        return mi * 1760;
    }
}
