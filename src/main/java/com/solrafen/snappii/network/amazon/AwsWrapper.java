package com.solrafen.snappii.network.amazon;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import timber.log.Timber;

/**
 * The app's Amazon storage configuration. The last one that an app load gave is kept on the
 * device, so that it is known from the start, before an app loads.
 */
public class AwsWrapper {
    static final String PREFERENCES = "aws";
    static final String CONFIGURATION = "configuration";

    private static volatile AmazonConfiguration configuration;

    /**
     * Reads the configuration that was kept; without one, the configuration stays unknown.
     */
    public static void loadCachingConfiguration(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String json = preferences.getString(CONFIGURATION, null);
        if (json != null) {
            try {
                configuration = new Gson().fromJson(json, AmazonConfiguration.class);
            } catch (JsonSyntaxException e) {
                Timber.e(e, "Cached Amazon configuration is unreadable");
            }
        }
    }

    /**
     * Takes the loaded app's configuration, and keeps it for the next start.
     */
    public static void init(AmazonConfigurationProvider provider) {
        configuration = provider.getConfiguration();
        provider.keep();
    }

    /**
     * Null until a configuration was kept or given.
     */
    public static AmazonConfiguration getConfiguration() {
        return configuration;
    }
}
