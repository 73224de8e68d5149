package com.solrafen.snappii.network.responses;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to getAppInfo: {"info": {...}}, the app's info as the server keeps it.
 */
public class AppInfoResponse implements ApiResponse<JsonObject> {
    @SerializedName("info")
    private JsonObject info;

    @Override
    public JsonObject getData() {
        return info;
    }
}
