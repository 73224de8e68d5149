/*
 * Wraps Android permission and location-settings requests in RxJava Observables, subscribed on the
 * main thread, that emit one value and then complete. requestReport sets aside the permissions
 * missing from the package's requested list and those already granted. If any permission is
 * undeclared, or none is missing, it emits a report at once; otherwise it asks through the
 * activity and builds the report from the grant results. request turns that report into a boolean.
 * requestLocationSettings emits true for a SUCCESS status; otherwise it opens the location
 * settings and, on return, checks the GPS and network providers.
 */
package snappii.store2phone.com.permissiondispatcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * Replacement for the permission dispatcher library: asks Android, through the
 * activity, for permissions and for location settings, and emits the answer once.
 */
public class RxPermissionDispatcher {
    private final RxPermissionDispatcherActivity activity;

    public RxPermissionDispatcher(RxPermissionDispatcherActivity activity) {
        this.activity = activity;
    }

    /**
     * Whether Android asks to explain the permission before it is asked for again.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Emits one report: permissions already granted are not asked for again, and permissions that
     * the manifest doesn't declare are not asked for at all.
     */
    public Observable<PermissionsReport> requestReport(final String... permissions) {
        return Observable.create(new Observable.OnSubscribe<PermissionsReport>() {
            @Override
            public void call(final Subscriber<? super PermissionsReport> subscriber) {
                final List<String> notInManifest = notInManifest(permissions);
                final List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (!notInManifest.contains(permission)
                            && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (!notInManifest.isEmpty() || missing.isEmpty()) {
                    emit(subscriber, new PermissionsReport(notInManifest, missing));
                    return;
                }
                activity.requestPermissions(missing.toArray(new String[0]),
                        new RxPermissionDispatcherActivity.PermissionsCallback() {
                            @Override
                            public void onResult(String[] answered, int[] grantResults) {
                                // a permission asked for and not granted in the answer (a dismissed request answers none) is denied
                                List<String> denied = new ArrayList<>(missing);
                                for (int i = 0; i < answered.length && i < grantResults.length; i++) {
                                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                        denied.remove(answered[i]);
                                    }
                                }
                                emit(subscriber, new PermissionsReport(notInManifest, denied));
                            }
                        });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits once whether Android granted all the permissions, asking the user for those that
     * aren't granted yet.
     */
    public Observable<Boolean> request(String... permissions) {
        return requestReport(permissions).map(new Func1<PermissionsReport, Boolean>() {
            @Override
            public Boolean call(PermissionsReport report) {
                return report.isAllPermissionsGranted();
            }
        });
    }

    /**
     * Shows the device's location settings and emits whether location is on when the user comes
     * back.
     */
    public Observable<Boolean> requestLocationSettings(final LocationSettingsResult settingsResult) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                if (settingsResult.getStatus().getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {
                    emit(subscriber, true);
                    return;
                }
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        new RxPermissionDispatcherActivity.ActivityResultCallback() {
                            @Override
                            public void onResult(int resultCode) {
                                LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                                emit(subscriber, manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                        || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
                            }
                        });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private List<String> notInManifest(String[] permissions) {
        List<String> declared = new ArrayList<>();
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                declared = Arrays.asList(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // no package info: nothing counts as declared
        }
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (!declared.contains(permission)) {
                result.add(permission);
            }
        }
        return result;
    }

    private static <T> void emit(Subscriber<? super T> subscriber, T value) {
        if (!subscriber.isUnsubscribed()) {
            subscriber.onNext(value);
            subscriber.onCompleted();
        }
    }
}
