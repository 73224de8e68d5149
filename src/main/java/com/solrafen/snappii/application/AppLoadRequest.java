package com.solrafen.snappii.application;

/**
 * Which app to load.
 */
public class AppLoadRequest {
    private final long appId;

    public AppLoadRequest(long appId) {
        this.appId = appId;
    }

    public long getAppId() {
        return appId;
    }
}
