package pl.charmas.android.reactivelocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Replacement for the reactive location library: the device's location updates from Android's
 * LocationManager, as an Observable.
 */
public class ReactiveLocationProvider {
    private final LocationManager locationManager;

    public ReactiveLocationProvider(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Emits each location that the provider of the request's accuracy reports, until unsubscribed.
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @SuppressLint("MissingPermission")
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(location);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                try {
                    // Updates come from Android's GPS provider for high accuracy and otherwise
                    // from its network provider. The request's fastest interval is the minimum
                    // time, with no minimum distance. The library instead hands the whole request
                    // to Google Play services' fused location provider.
                    locationManager.requestLocationUpdates(providerFor(request), request.getFastestInterval(), 0,
                            listener, Looper.getMainLooper());
                } catch (RuntimeException e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        locationManager.removeUpdates(listener);
                    }
                }));
            }
        });
    }

    /**
     * Succeeds when the provider that the requests need is on, else asks for a resolution.
     */
    public Observable<LocationSettingsResult> checkLocationSettings(LocationSettingsRequest request) {
        // Only whether the providers are on is checked, and at call time rather than on
        // subscription. The library instead runs Google Play services' settings check, whose
        // status can carry a resolution.
        boolean enabled = true;
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            enabled &= locationManager.isProviderEnabled(providerFor(locationRequest));
        }
        int code = enabled ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        return Observable.just(new LocationSettingsResult(new Status(code)));
    }

    private static String providerFor(LocationRequest request) {
        return request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
    }
}
