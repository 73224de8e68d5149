/*
 * Maps the verifyOAuth reply's "result.value" boolean. getData yields null when "result" is
 * absent, and otherwise the value, which may itself be null.
 */
package com.solrafen.snappii.network.responses;

import com.google.gson.annotations.SerializedName;

public class VerifyOAuthResponse implements ApiResponse<Boolean>{

    @SerializedName("result") private VerifyOAuthResult result;

    @Override
    public Boolean getData() {
        return result == null ? null : result.value;
    }

    public static class VerifyOAuthResult {
        @SerializedName("value") Boolean value;
    }
}
