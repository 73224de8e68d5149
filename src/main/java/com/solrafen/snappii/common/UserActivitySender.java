package com.solrafen.snappii.common;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.service.UserActivitySenderService;

import java.util.Collections;
import java.util.Date;

/**
 * Records what the user does in the app for its owner: each action, with the control it concerns
 * and when it happened, goes to UserActivitySenderService, which sends it to the server or keeps
 * it on the device until it can. An action reads "name|controlId|time in milliseconds".
 */
public final class UserActivitySender {
    private UserActivitySender() {
    }

    /**
     * @param action what the user did, as "ClickedTabNative" for a tapped tab or button
     */
    public static void sendActivity(String action, String controlId) {
        send(action + "|" + controlId + "|" + System.currentTimeMillis());
    }

    /**
     * The user bought an item in the app for the control; the record adds the store's order id,
     * the purchase's time, the item, its price and type ("inapp" or "subs").
     */
    public static void sendProductPurchased(String controlId, String orderId, Date purchaseTime, String sku, String price, String itemType) {
        send("ProductPurchased|" + controlId + "|" + purchaseTime.getTime() + "|" + orderId + "|" + sku + "|" + price + "|" + itemType);
    }

    private static void send(String action) {
        UserActivitySenderService.startActionSendActivity(SnappiiApplication.getContext(), Collections.singletonList(action));
    }
}
