package com.solrafen.snappii.network.amazon;

import android.content.Context;

import com.google.gson.Gson;
import com.solrafen.snappii.network.NewSnappiiRequestor;

/**
 * The Amazon storage configuration of the loaded app.
 */
public class AmazonConfigurationProvider {
    private final Context context;
    private final AmazonConfiguration configuration;

    public AmazonConfigurationProvider(Context context, AmazonConfiguration configuration, NewSnappiiRequestor requestor,
                                       String appDbId, String deviceId) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
    }

    /**
     * Keeps the configuration on the device for the next start; none forgets the one kept.
     */
    void keep() {
        context.getSharedPreferences(AwsWrapper.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(AwsWrapper.CONFIGURATION, configuration != null ? new Gson().toJson(configuration) : null)
                .apply();
    }
}
