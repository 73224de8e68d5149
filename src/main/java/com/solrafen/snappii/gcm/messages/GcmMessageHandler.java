package com.solrafen.snappii.gcm.messages;

import android.content.Context;
import android.os.Bundle;

/**
 * Tells the kinds of push apart by their data: one with the app's config version announces an
 * update (UpdatePush), one with an id is a message to show (RegularPush).
 */
public class GcmMessageHandler {
    /**
     * False for a message of no known kind, which is left alone.
     */
    public static boolean processMessage(Context context, String from, Bundle data) {
        PushMessage message = null;
        if (data != null && data.containsKey("appVersion")) {
            message = new UpdatePush();
        } else if (data != null && data.containsKey("id")) {
            message = new RegularPush();
        }
        if (message == null) {
            return false;
        }
        message.process(context, data);
        return true;
    }
}
