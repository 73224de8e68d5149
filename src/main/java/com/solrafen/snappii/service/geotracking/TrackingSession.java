package com.solrafen.snappii.service.geotracking;

import android.content.Context;
import android.location.Location;

import com.solrafen.snappii.application.location.CurrentLocationProvider;
import com.solrafen.snappii.application.location.OnLocationUpdatedListener;
import com.solrafen.snappii.common.Background;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.Utils;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import timber.log.Timber;

/**
 * The device's tracking session, one at a time: while it runs, each place that the device reports
 * is kept by TrackingSynchronizer under the session's id; when it ends, the places kept are sent.
 */
public class TrackingSession {
    private static final TrackingSession INSTANCE = new TrackingSession();

    private CurrentLocationProvider locationProvider;

    public static TrackingSession get() {
        return INSTANCE;
    }

    public synchronized boolean isTracking() {
        return locationProvider != null;
    }

    /**
     * Starts a new session; false when one runs already.
     */
    public synchronized boolean start(Context context) {
        if (isTracking()) {
            return false;
        }
        final Context appContext = context.getApplicationContext();
        final String id = Utils.guid();
        locationProvider = new CurrentLocationProvider(appContext);
        locationProvider.addLocationUpdateListener(new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location location) {
                try {
                    TrackingSynchronizer.get().keepLocation(appContext, id, location.getLatitude(), location.getLongitude(), location.getTime());
                } catch (SQLException e) {
                    Timber.e(e, "Tracked place not kept");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Timber.e(throwable, "Location updates of the tracking session ended");
            }
        });
        locationProvider.onStartUpdate();
        return true;
    }

    /**
     * Ends the session and sends the places kept, off the main thread; those the server didn't
     * get stay kept for the next sync. False when no session runs.
     */
    public synchronized boolean stop(Context context) {
        if (!isTracking()) {
            return false;
        }
        locationProvider.onStopUpdate();
        locationProvider = null;
        final Context appContext = context.getApplicationContext();
        Background.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TrackingSynchronizer.get().syncLocationToDynamoTable(appContext);
            }
        }, new AsyncHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean sent) {
                Timber.i(sent ? "Tracked places sent" : "Tracked places kept until the server can be reached");
            }

            @Override
            public void onError(Exception exception) {
                Timber.e(exception, "Tracked places not sent");
            }
        });
        return true;
    }
}
