package com.facebook;

import android.content.Context;

/**
 * Stand-in for Facebook's SDK, which the app sets up at its start; it sends nothing.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
