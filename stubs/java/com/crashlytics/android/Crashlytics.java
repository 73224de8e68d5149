package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Crashlytics crash-report kit, which can't be had here. It sends nothing: the
 * keys, user data and logged exceptions stay in memory for the life of the process.
 */
public class Crashlytics {
    private static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public CrashlyticsCore getCore() {
        return core;
    }

    public static void setString(String key, String value) {
        put(key, value);
    }

    public static void setInt(String key, int value) {
        put(key, value);
    }

    public static void setLong(String key, long value) {
        put(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        put("userIdentifier", identifier);
    }

    public static void setUserEmail(String email) {
        put("userEmail", email);
    }

    public static void setUserName(String name) {
        put("userName", name);
    }

    public static void log(int priority, String tag, String message) {
        put("lastLog", priority + " " + tag + " " + message);
    }

    public static void logException(Throwable throwable) {
        put("lastException", throwable);
    }

    /**
     * What was set so far, by key.
     */
    public static Object get(String key) {
        return KEYS.get(key);
    }

    private static void put(String key, Object value) {
        if (value == null) {
            KEYS.remove(key);
        } else {
            KEYS.put(key, value);
        }
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
