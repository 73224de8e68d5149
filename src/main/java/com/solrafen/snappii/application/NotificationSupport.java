package com.solrafen.snappii.application;

import android.content.Context;

/**
 * Push notifications of the loaded app: whether it takes them, and its registration with a sender.
 */
public interface NotificationSupport {
    boolean isSupportPushNotifications();

    void register(Context context, String senderId, String appGUID);

    void unregister(Context context, String senderId);
}
