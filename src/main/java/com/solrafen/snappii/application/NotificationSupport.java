package com.solrafen.snappii.application;

import android.content.Context;

/**
 * Push notifications of the loaded app: whether it takes them, and its registration with a sender.
 */
public interface NotificationSupport {
    boolean isSupportPushNotifications();

    void register(Context context, String senderId, String appGUID);

    /**
     * Registers the app of this id, as register(Context, String, String) does its id's text.
     */
    void register(Context context, String senderId, long appId);

    void unregister(Context context, String senderId);
}
