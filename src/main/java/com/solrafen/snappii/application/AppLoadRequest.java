package com.solrafen.snappii.application;

import android.content.Intent;

import java.io.Serializable;

/**
 * Which app to load, and which branch of it (0 is the published app); it travels in the intent
 * that starts AppLoaderService.
 */
public class AppLoadRequest implements Serializable {
    private static final String EXTRA = "appLoadRequest";

    private long appId;
    private int branch;
    private int updateState;
    private boolean branchSelected;
    private boolean notCheckUpdate;

    public AppLoadRequest(long appId) {
        this(appId, 0);
    }

    public AppLoadRequest(long appId, int branch) {
        this.appId = appId;
        this.branch = branch;
    }

    public long getAppId() {
        return appId;
    }

    public int getBranch() {
        return branch;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public void setBranch(int branch) {
        this.branch = branch;
    }

    /**
     * 1 when the load takes a newer version of an app that was loaded before, else 0.
     */
    public void setUpdateState(int updateState) {
        this.updateState = updateState;
    }

    public void setBranchSelected(boolean branchSelected) {
        this.branchSelected = branchSelected;
    }

    public void setNotCheckUpdate(boolean notCheckUpdate) {
        this.notCheckUpdate = notCheckUpdate;
    }

    public static void putExtra(Intent intent, AppLoadRequest request) {
        intent.putExtra(EXTRA, request);
    }

    public static boolean hasResult(Intent intent) {
        return intent.hasExtra(EXTRA);
    }

    public static AppLoadRequest extractResult(Intent intent) {
        return (AppLoadRequest) intent.getSerializableExtra(EXTRA);
    }

    @Override
    public String toString() {
        return "app " + appId + ", branch " + branch;
    }
}
