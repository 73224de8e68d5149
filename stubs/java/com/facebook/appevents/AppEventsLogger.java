package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for Facebook's app events; it sends nothing of the app's activations.
 */
public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
