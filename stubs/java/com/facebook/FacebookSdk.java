package com.facebook;

import android.content.Context;

/**
 * Stand-in for Facebook's SDK, which can't be had here: it only remembers that it was set up.
 */
public final class FacebookSdk {
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
