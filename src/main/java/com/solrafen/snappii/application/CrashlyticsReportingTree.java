package com.solrafen.snappii.application;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Sends the app's log lines, from INFO up, and the exceptions logged with them to crash reports.
 */
public class CrashlyticsReportingTree extends Timber.Tree {
    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= Log.INFO;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Crashlytics.log(priority, tag, message);
        if (t != null && priority >= Log.ERROR) {
            Crashlytics.logException(t);
        }
    }
}
