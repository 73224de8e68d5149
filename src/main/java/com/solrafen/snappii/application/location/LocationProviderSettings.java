package com.solrafen.snappii.application.location;

import com.google.android.gms.location.LocationRequest;

/**
 * How location updates are asked for: accuracy, intervals in milliseconds, how long to wait for an
 * update before failing, and how often to retry after a failure.
 */
public class LocationProviderSettings {
    /**
     * Balanced accuracy, an update about every 5 minutes and at most every minute, failing after 10
     * minutes without one, retried 3 times.
     */
    public static final LocationProviderSettings DEFAULT = new Builder().build();

    private final int requestAccuracy;
    private final long requestUpdateInterval;
    private final long requestFastestUpdateInterval;
    private final long requestMaxUpdateInterval;
    private final int requestRetryCount;

    private LocationProviderSettings(Builder builder) {
        requestAccuracy = builder.accuracy;
        requestUpdateInterval = builder.updateInterval;
        requestFastestUpdateInterval = builder.fastestUpdateInterval;
        requestMaxUpdateInterval = builder.maxUpdateInterval;
        requestRetryCount = builder.retryCount;
    }

    public int getRequestAccuracy() {
        return requestAccuracy;
    }

    public long getRequestUpdateInterval() {
        return requestUpdateInterval;
    }

    public long getRequestFastestUpdateInterval() {
        return requestFastestUpdateInterval;
    }

    public long getRequestMaxUpdateInterval() {
        return requestMaxUpdateInterval;
    }

    public int getRequestRetryCount() {
        return requestRetryCount;
    }

    public static class Builder {
        private int accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        private long updateInterval = 300000;
        private long fastestUpdateInterval = 60000;
        private long maxUpdateInterval = 600000;
        private int retryCount = 3;

        public Builder setUpdateInterval(long updateInterval) {
            this.updateInterval = updateInterval;
            return this;
        }

        public Builder setFastestUpdateInterval(long fastestUpdateInterval) {
            this.fastestUpdateInterval = fastestUpdateInterval;
            return this;
        }

        public LocationProviderSettings build() {
            return new LocationProviderSettings(this);
        }
    }
}
