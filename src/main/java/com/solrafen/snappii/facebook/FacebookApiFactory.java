/*
 * Builds the app's FacebookApi as an anonymous class whose two methods pass the Application
 * straight to the Facebook SDK: init sets the SDK up and activateApp logs an activation.
 */
package com.solrafen.snappii.facebook;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class FacebookApiFactory {

    /**
     * Facebook through its SDK.
     */
    public static FacebookApi getApi() {
        return new FacebookApi() {
            @Override
            public void init(Application application) {
                FacebookSdk.sdkInitialize(application);
            }

            @Override
            public void activateApp(Application application) {
                AppEventsLogger.activateApp(application);
            }
        };
    }
}
