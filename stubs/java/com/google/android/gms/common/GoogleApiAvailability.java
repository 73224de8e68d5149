package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check. It reports the services present; only a
 * test's own call of setAvailability reports another result.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static volatile int availability = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public static void setAvailability(int result) {
        availability = result;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
