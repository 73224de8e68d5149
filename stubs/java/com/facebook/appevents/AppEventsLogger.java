package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for Facebook's app events; it counts app activations and sends nothing.
 */
public final class AppEventsLogger {
    private static volatile int activations;

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        activations++;
    }

    public static int getActivations() {
        return activations;
    }
}
