package com.crashlytics.android.core;

/**
 * Stand-in for the core settings of the Crashlytics kit, whether reports are off; the kit's
 * stand-in sends none either way.
 */
public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
