/*
 * Receives downstream GCM messages and hands each one, with its sender and data bundle, to
 * GcmMessageHandler.processMessage. It logs a warning when the handler returns false. Send errors
 * are only logged, with a null id or error shown as an empty string.
 */
package com.solrafen.snappii.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.solrafen.snappii.gcm.messages.GcmMessageHandler;

import timber.log.Timber;

public class SnappiiGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Timber.d("GCM Message Receiver called from:" + from);
        final boolean processed = GcmMessageHandler.processMessage(
                this, from, data);
        if (!processed)
            Timber.w("GCM message is not processed. " + data);
    }

    @Override
    public void onSendError(String msgID, String error) {
        msgID = msgID == null ? "" : msgID;
        error = error == null ? "" : error;
        Timber.d("onRecoverableError: Id = "
                + msgID
                + ", error = " + error);
    }
}
