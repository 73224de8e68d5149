package com.solrafen.snappii.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to subscription info sent to it: {"result": text}.
 */
public class SubscriptionInfoResponse implements ApiResponse<String> {
    @SerializedName("result")
    private String result;

    @Override
    public String getData() {
        return result;
    }
}
