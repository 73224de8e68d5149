/*
 * Notification support for the live app. It reports push notifications as supported, and when the
 * Play Services check passes it starts two registration service calls.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;

import com.snappii.project_database.R;
import com.solrafen.snappii.application.AbstractNotificationSupport;
import com.solrafen.snappii.gcm.RegistrationIntentService;

class LiveNotificationSupport extends AbstractNotificationSupport {

    @Override
    public boolean isSupportPushNotifications() {
        return true;
    }

    @Override
    public void register(Context context, String senderId, String appGUID) {
        // When checkPlayServices returns false, no registration is started.
        if (checkPlayServices(context)) {
            // Register with the app's own sender id and with the service sender id
            RegistrationIntentService.start(context, senderId, appGUID, 0);
            RegistrationIntentService.start(context, context.getString(R.string.serviceSenderId), appGUID, 1);
        }
    }
}
