/*
 * Supplies what AbstractAppInfoLoader needs to fetch and cache the info of the module's app: the
 * module's requestor, Gson conversion of LiveAppInfo to and from JSON, a cache key and the
 * logged-in user. createAppInfoCommand builds the server request from the app id, that user's id
 * and the device id.
 */
package com.solrafen.snappii.application.live;

import com.google.gson.Gson;
import com.solrafen.snappii.application.AbstractAppInfoLoader;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAppInfoCommand;
import com.solrafen.snappii.utils.Utils;

/**
 * Loads the info of the module's app from its server, keeping the last one by the app's id.
 */
class LiveAppInfoLoader extends AbstractAppInfoLoader<LiveAppInfo> {
    private final LiveAppModule appModule;
    private final Gson gson = new Gson();

    LiveAppInfoLoader(LiveAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    protected NewSnappiiRequestor getRequestor() {
        return appModule.getRequestor();
    }

    @Override
    protected LiveAppInfo fromJson(String json) {
        // The JSON's isActive field lands in active through its SerializedName.
        return gson.fromJson(json, LiveAppInfo.class);
    }

    @Override
    protected String toJson(LiveAppInfo appInfo) {
        return gson.toJson(appInfo);
    }

    @Override
    protected String getAppKey() {
        // App 42 gives the key "42", and the branch plays no part in the key.
        return String.valueOf(appModule.getAppId());
    }

    @Override
    public GetAppInfoCommand createAppInfoCommand() {
        return new GetAppInfoCommand.Builder(appModule.getAppId())
                .setUserId(getUserInfo().getID())
                .setDeviceId(Utils.getDeviceId())
                .build();
    }

    @Override
    protected UserLoginInfo getUserInfo() {
        return appModule.getUserCredentialsProvider().getUserInfo();
    }
}
