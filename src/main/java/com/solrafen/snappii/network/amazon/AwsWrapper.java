package com.solrafen.snappii.network.amazon;

import android.content.Context;

/**
 * The app's Amazon storage configuration. The last one that an app load gave is kept on the
 * device for the next start.
 */
public class AwsWrapper {
    static final String PREFERENCES = "aws";
    static final String CONFIGURATION = "configuration";

    /**
     * Nothing in the program reads the kept configuration before an app loads, so nothing is read
     * back here.
     */
    public static void loadCachingConfiguration(Context context) {
    }

    /**
     * Keeps the loaded app's configuration for the next start.
     */
    public static void init(AmazonConfigurationProvider provider) {
        provider.keep();
    }
}
