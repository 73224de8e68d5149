package com.solrafen.snappii.application;

import com.solrafen.snappii.config.UserLoginInfo;

/**
 * Keeps the user logged in to the loaded app.
 */
public interface UserCredentialsProvider {
    /**
     * UserLoginInfo.EMPTY_USER when nobody is logged in.
     */
    UserLoginInfo getUserInfo();

    void storeUserInfo(UserLoginInfo userInfo);

    /**
     * Forgets the user.
     */
    void clear();
}
