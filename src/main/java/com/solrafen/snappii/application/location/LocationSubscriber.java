package com.solrafen.snappii.application.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/**
 * Hands each location of a stream of updates, and the error that ends it, to every listener in
 * the list; listeners added to the list later are told too.
 */
class LocationSubscriber extends Subscriber<Location> {
    private final List<OnLocationUpdatedListener> listeners;

    LocationSubscriber(List<OnLocationUpdatedListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        for (OnLocationUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onError(e);
        }
    }

    @Override
    public void onNext(Location location) {
        for (OnLocationUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onLocationUpdated(location);
        }
    }
}
