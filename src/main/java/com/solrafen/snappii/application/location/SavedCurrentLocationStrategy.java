/*
 * Location strategy that feeds live device positions into AppPrefs. The constructor builds one
 * update observable and one settings request from the given settings. subscribeToUpdates makes
 * this object the only listener. Each fix that passes the BetterLocation filter is geocoded, saved
 * through setLocation and setAddress, and posted on the default EventBus as an UpdateLocation
 * message. checkLocation requests the two location permissions and, once they are granted, checks
 * the device location settings. singleUpdate serves the stored location or waits for one fresh
 * fix.
 */
package com.solrafen.snappii.application.location;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.snappii.project_database.R;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.utils.LocationUtils;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SavedCurrentLocationStrategy extends AbstractLocationStrategy implements OnLocationUpdatedListener {

    private final Context context;

    private final LocationProviderSettings settings;

    private ReactiveLocationProvider locationProvider;
    private Observable<Location> locationUpdatesObservable;
    private Subscription updatableLocationSubscription;

    private LocationSettingsRequest locationSettingsRequest;

    public SavedCurrentLocationStrategy(Context context, AppPrefs appPrefs) {
        this(context, LocationProviderSettings.DEFAULT, appPrefs);
    }

    public SavedCurrentLocationStrategy(Context context, LocationProviderSettings settings, AppPrefs appPrefs) {
        super(appPrefs);
        // The application context is kept so the strategy does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.settings = settings;
        init();
    }

    private void init() {
        locationProvider = new ReactiveLocationProvider(context);
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(settings.getRequestAccuracy())
                .setInterval(settings.getRequestUpdateInterval())
                .setFastestInterval(settings.getRequestFastestUpdateInterval());

        // Built once and reused by every checkLocationSettings call, so the settings check uses
        // the same accuracy and intervals as the update stream.
        locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();

        // Because of the filter, a stored location is only replaced by a fix that LocationUtils
        // rates better. Timeout errors are retried up to the retry count before reaching the
        // listener. Locations are delivered on the main thread.
        locationUpdatesObservable = locationProvider.getUpdatedLocation(locationRequest)
                .timeout(settings.getRequestMaxUpdateInterval(),
                        TimeUnit.MILLISECONDS,
                        AndroidSchedulers.mainThread())
                .retry(settings.getRequestRetryCount())
                .filter(new BetterLocation(appPrefs))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Boolean> checkLocation(final RxPermissionDispatcherActivity activity) {

        return new RxPermissionDispatcher(activity)
                .requestReport(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .flatMap(new Func1<PermissionsReport, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(PermissionsReport permissionsReport) {
                        Observable<Boolean> booleanObservable;
                        // A permission missing from the manifest can never be granted, so the user
                        // sees a toast and false is emitted. A denied runtime permission also
                        // yields false, but without a message.
                        if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                            Toast.makeText(activity, R.string.permissionsErrorMessage, Toast.LENGTH_LONG)
                                    .show();
                            booleanObservable = Observable.just(false);
                        } else if (permissionsReport.isAllPermissionsGranted()) {
                            booleanObservable = checkLocationSettings(activity);
                        } else {
                            booleanObservable = Observable.just(false);
                        }
                        return booleanObservable;
                    }
                });
    }

    public Observable<Boolean> checkLocationSettings(final RxPermissionDispatcherActivity activity) {
        return locationProvider.checkLocationSettings(locationSettingsRequest)
                .flatMap(new Func1<LocationSettingsResult, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(LocationSettingsResult settingsResult) {
                        Observable<Boolean> result;
                        Status status = settingsResult.getStatus();
                        // SUCCESS emits true. RESOLUTION_REQUIRED hands the result to the
                        // dispatcher, and its observable decides the outcome.
                        // SETTINGS_CHANGE_UNAVAILABLE and any unlisted code emit false.
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                result = Observable.just(true);
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                result = new RxPermissionDispatcher(activity).requestLocationSettings(settingsResult);
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            default:
                                result = Observable.just(false);
                                break;
                        }
                        return result;
                    }
                });
    }

    @Override
    public void subscribeToUpdates() {
        // Only one subscription is kept, and a call while connected is ignored. This object is the
        // sole listener given to LocationSubscriber.
        if (!isConnected()) {
            updatableLocationSubscription = locationUpdatesObservable
                    .subscribe(new LocationSubscriber(Collections.<OnLocationUpdatedListener>singletonList(this)));
        }
    }

    @Override
    public Observable<Location> singleUpdate() {
        Location oldLocation = getLocation();
        Observable<Location> locationObservable;
        // A zero latitude means no location has been stored yet
        if (oldLocation.getLatitude() == 0) {
            LocationRequest locationRequest = LocationRequest.create();
            locationObservable = locationProvider.getUpdatedLocation(locationRequest).subscribeOn(Schedulers.io()).first();
        } else {
            locationObservable = Observable.just(oldLocation);
        }
        return locationObservable;
    }

    @Override
    public void unsubscribeToUpdates() {
        // Does nothing when no subscription was ever made or when it has already ended.
        if (isConnected()) {
            updatableLocationSubscription.unsubscribe();
        }
    }

    private boolean isConnected() {
        return updatableLocationSubscription != null
                && !updatableLocationSubscription.isUnsubscribed();
    }

    @Override
    public void onLocationUpdated(Location location) {
        // The address is looked up first, then both values are saved and posted together, so
        // UpdateLocation subscribers see the same pair that AppPrefs now holds.
        Address address = LocationUtils.getAddressByLocation(location);
        setLocation(location);
        setAddress(address);

        EventBus.getDefault().post(new BusMessages.UpdateLocation(location, address));
    }

    @Override
    public void onError(Throwable throwable) {
        // Only logs the error at debug level. No retry is attempted here beyond the stream's own
        // retry count.
        Timber.d(throwable, "Error occurred");
    }

}
