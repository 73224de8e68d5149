/*
 * Location strategy with no live updates: subscribing and unsubscribing do nothing, and
 * singleUpdate emits the location held in AppPrefs.
 */
package com.solrafen.snappii.application.location;

import android.location.Location;

import com.solrafen.snappii.preferences.AppPrefs;

import rx.Observable;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class ConstantLocationStrategy extends AbstractLocationStrategy {

    public ConstantLocationStrategy(AppPrefs appPrefs) {
        super(appPrefs);
    }

    @Override
    public void subscribeToUpdates() {}

    @Override
    public void unsubscribeToUpdates() {}

    @Override
    public Observable<Location> singleUpdate() {
        return Observable.just(getLocation());
    }

    @Override
    public Observable<Boolean> checkLocation(RxPermissionDispatcherActivity activity) {
        // Completes without emitting, so a subscriber waiting for true or false receives neither.
        return Observable.empty();
    }

}
