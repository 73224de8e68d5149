package com.solrafen.snappii.ads;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's ads. No ad network is reached from here; it keeps the devices on which ads are to be
 * test ads.
 */
public class SAds {
    private static volatile List<String> testDevices = Collections.emptyList();

    public static void init(String[] testDevices) {
        SAds.testDevices = Collections.unmodifiableList(Arrays.asList(testDevices));
    }
}
