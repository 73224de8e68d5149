package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which starts the crash-report kits; the kits' stand-ins need no start.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
