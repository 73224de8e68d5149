/*
 * Handles push registration through Google Play services for its subclasses, which supply
 * isSupportPushNotifications and the register that takes a text id. This class turns a numeric app
 * id into that text and hands unregistering to RegistrationIntentService. checkPlayServices tells
 * whether the device can receive pushes, logging a warning with the result code when it can't.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solrafen.snappii.gcm.RegistrationIntentService;

import timber.log.Timber;

/**
 * Push support through Google Play services.
 */
public abstract class AbstractNotificationSupport implements NotificationSupport {
    /**
     * Whether the device has Google Play services, which deliver the pushes.
     */
    protected boolean checkPlayServices(Context context) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            Timber.w("Google Play services are not available: %d", result);
        }
        return result == ConnectionResult.SUCCESS;
    }

    @Override
    public void register(Context context, String senderId, long appId) {
        // An app id of 42 is registered as the text "42", so both register overloads reach the
        // same subclass registration.
        register(context, senderId, String.valueOf(appId));
    }

    @Override
    public void unregister(Context context, String senderId) {
        RegistrationIntentService.unregister(context, senderId);
    }
}
