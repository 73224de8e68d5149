package com.solrafen.snappii.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * A plain answer of the server: {"result": text}.
 */
public class ResultResponse implements ApiResponse<String> {
    @SerializedName("result")
    private String result;

    @Override
    public String getData() {
        return result;
    }
}
