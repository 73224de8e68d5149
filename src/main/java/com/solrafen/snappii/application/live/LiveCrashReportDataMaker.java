/*
 * Copies the app id and the logged-in user's id, email and name from the live app module into
 * Crashlytics, so later crash reports carry them.
 */
package com.solrafen.snappii.application.live;

import com.crashlytics.android.Crashlytics;
import com.solrafen.snappii.application.CrashReportDataMaker;
import com.solrafen.snappii.config.UserLoginInfo;

public class LiveCrashReportDataMaker implements CrashReportDataMaker {
    private final LiveAppModule appModule;

    public LiveCrashReportDataMaker(LiveAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public void make() {
        long appId = appModule.getAppId();
        // getUserInfo must return a non-null value, because its fields are read without a check.
        UserLoginInfo userInfo = appModule.getUserCredentialsProvider().getUserInfo();

        String email = userInfo.getEmail();
        String name = userInfo.getName();
        // The numeric id is turned into text because setUserIdentifier takes a string.
        String userId = String.valueOf(userInfo.getID());

        Crashlytics.setLong("AppId", appId);
        Crashlytics.setUserIdentifier(userId);
        Crashlytics.setUserEmail(email);
        Crashlytics.setUserName(name);
    }
}
