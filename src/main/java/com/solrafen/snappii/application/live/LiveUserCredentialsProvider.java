package com.solrafen.snappii.application.live;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.LoginUtils;

/**
 * Keeps the user of one app in that app's "user" preferences.
 */
class LiveUserCredentialsProvider implements UserCredentialsProvider {
    private final SharedPreferences preferences;

    LiveUserCredentialsProvider(Context context, long appId) {
        preferences = context.getSharedPreferences("user" + appId, Context.MODE_PRIVATE);
    }

    /**
     * EMPTY_USER when nobody is logged in.
     */
    @Override
    public UserLoginInfo getUserInfo() {
        return LoginUtils.loginInfoFromPreferences(preferences);
    }

    /**
     * Storing null forgets the user.
     */
    @Override
    public void storeUserInfo(UserLoginInfo userInfo) {
        if (userInfo == null) {
            clear();
        } else {
            LoginUtils.storeUserInfoToPreferences(preferences, userInfo, null);
        }
    }

    @Override
    public void clear() {
        preferences.edit().clear().apply();
    }
}
