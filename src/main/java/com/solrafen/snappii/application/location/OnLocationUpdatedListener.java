package com.solrafen.snappii.application.location;

import android.location.Location;

/**
 * Told of each location update, and of the error that ends them.
 */
public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);

    void onError(Throwable throwable);
}
