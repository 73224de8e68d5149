package com.solrafen.snappii.gcm.messages;

import android.content.Context;
import android.os.Bundle;

/**
 * A kind of push message, and what the app does when one arrives.
 */
interface PushMessage {
    void process(Context context, Bundle bundle);
}
