/*
 * Streams periodic device locations to registered listeners. The constructor builds one shared
 * observable from fixed settings: a 60000 ms interval and a 30000 ms fastest interval.
 * onStartUpdate subscribes to it only when no live subscription exists, and onStopUpdate ends that
 * subscription, so repeated starts do nothing while connected. Listeners can be added or removed
 * at any time, and the same list object is handed to each new LocationSubscriber.
 */
package com.solrafen.snappii.application.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CurrentLocationProvider {

    private final Context context;

    private final LocationProviderSettings settings;

    private ReactiveLocationProvider locationProvider;
    private Observable<Location> locationUpdatesObservable;
    private Subscription updatableLocationSubscription;

    private List<OnLocationUpdatedListener> listeners = new ArrayList<>();

    public CurrentLocationProvider(Context context) {
        // The application context is kept so the provider does not hold on to whatever context was
        // passed in.
        this.context = context.getApplicationContext();
        this.settings = new LocationProviderSettings.Builder()
                .setUpdateInterval(60000)
                .setFastestUpdateInterval(30000)
                .build();
        init();
    }

    private void init() {
        locationProvider = new ReactiveLocationProvider(context);
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(settings.getRequestAccuracy())
                .setInterval(settings.getRequestUpdateInterval())
                .setFastestInterval(settings.getRequestFastestUpdateInterval());

        // timeout raises an error if no location arrives within the max update interval, and retry
        // resubscribes up to the retry count. Work starts on the io scheduler, and locations are
        // delivered on the main thread.
        locationUpdatesObservable = locationProvider.getUpdatedLocation(locationRequest)
                .timeout(settings.getRequestMaxUpdateInterval(),
                        TimeUnit.MILLISECONDS,
                        AndroidSchedulers.mainThread())
                .retry(settings.getRequestRetryCount())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void onStartUpdate() {
        // After onStopUpdate, the stored subscription reports unsubscribed, so the next start
        // creates a fresh one.
        if (!isConnect()) {
            updatableLocationSubscription = locationUpdatesObservable
                    .subscribe(new LocationSubscriber(listeners));
        }
    }

    public void onStopUpdate() {
        if (isConnect()) {
            updatableLocationSubscription.unsubscribe();
        }
    }

    private boolean isConnect() {
        return updatableLocationSubscription != null
                && !updatableLocationSubscription.isUnsubscribed();
    }

    public void addLocationUpdateListener(OnLocationUpdatedListener listener) {
        listeners.add(listener);
    }

    public void removeLocationUpdateListener(OnLocationUpdatedListener listener) {
        // A null listener is ignored. Only the first matching entry is removed, so a listener
        // added twice needs two removals.
        if (listener != null) {
            int i = listeners.indexOf(listener);
            if (i >= 0) {
                listeners.remove(i);
            }
        }
    }
}
