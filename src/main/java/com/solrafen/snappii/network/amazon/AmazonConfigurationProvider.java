package com.solrafen.snappii.network.amazon;

import android.content.Context;

import com.google.gson.Gson;
import com.solrafen.snappii.network.NewSnappiiRequestor;

/**
 * The Amazon storage configuration of the loaded app, for this device, and the server that gives
 * its credentials.
 */
public class AmazonConfigurationProvider {
    private final Context context;
    private final AmazonConfiguration configuration;
    private final NewSnappiiRequestor requestor;
    private final String appDbId;
    private final String deviceId;

    public AmazonConfigurationProvider(Context context, AmazonConfiguration configuration, NewSnappiiRequestor requestor,
                                       String appDbId, String deviceId) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
        this.requestor = requestor;
        this.appDbId = appDbId;
        this.deviceId = deviceId;
    }

    /**
     * Null when the app keeps no files in Amazon's storage.
     */
    public AmazonConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Keeps the configuration on the device for the next start (AwsWrapper reads it back); none
     * forgets the one kept.
     */
    void keep() {
        context.getSharedPreferences(AwsWrapper.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(AwsWrapper.CONFIGURATION, configuration != null ? new Gson().toJson(configuration) : null)
                .apply();
    }
}
