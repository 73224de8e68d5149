package com.solrafen.snappii.network.transferobjects;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.UserLoginInfo;

/**
 * The server's answer to startOAuth: the page where the user signs in with the data source's
 * provider, and the user that signing in logs in, if any.
 */
public class StartOAuthResponse {
    @SerializedName("authenticationUrl")
    private String authenticationUrl;
    @SerializedName("user")
    private UserLoginInfo user;

    public String getAuthenticationUrl() {
        return authenticationUrl;
    }

    public UserLoginInfo getUser() {
        return user;
    }
}
