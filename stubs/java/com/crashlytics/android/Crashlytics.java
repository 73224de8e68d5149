package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * Stand-in for the Crashlytics crash-report kit: it sends and keeps nothing of the keys, user data,
 * logs and exceptions that it is given.
 */
public class Crashlytics {

    public static void setString(String key, String value) {
    }

    public static void setInt(String key, int value) {
    }

    public static void setLong(String key, long value) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserName(String name) {
    }

    public static void log(int priority, String tag, String message) {
    }

    public static void logException(Throwable throwable) {
    }

    public static class Builder {

        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
