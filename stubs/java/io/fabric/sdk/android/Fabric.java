package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric, which starts the crash-report kits; it only remembers the kits it was given.
 */
public class Fabric {
    private static volatile List<Object> kits = Collections.emptyList();

    public static void with(Context context, Object... kits) {
        Fabric.kits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    public static List<Object> getKits() {
        return kits;
    }
}
