package com.solrafen.snappii.application;

import android.content.Context;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;

/**
 * The address of the app's server. It is a setting: "processorUrl" in the "settings"
 * preferences, else the R.string.processor_url that the build gives.
 */
public class DefaultProcessorUrlProvider {
    public static final String SETTINGS = "settings";
    public static final String PROCESSOR_URL = "processorUrl";

    private static final DefaultProcessorUrlProvider INSTANCE = new DefaultProcessorUrlProvider();

    public static DefaultProcessorUrlProvider getInstance() {
        return INSTANCE;
    }

    public String getProcessorUrl() {
        Context context = SnappiiApplication.getContext();
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString(PROCESSOR_URL, context.getString(R.string.processor_url));
    }
}
