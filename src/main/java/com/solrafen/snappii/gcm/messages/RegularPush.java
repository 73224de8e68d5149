/*
 * Handles a regular push. When the bundle carries an "id", it posts a system notification; tapping
 * it opens NotificationViewActivity with the message text, id, url and image as extras. Bundles
 * without an id are dropped without logging. Any exception while building or posting the
 * notification is logged and not rethrown.
 */
package com.solrafen.snappii.gcm.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.snappii.project_database.R;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.NotificationBuilder;
import com.solrafen.snappii.utils.Utils;

import java.util.Calendar;

import timber.log.Timber;

/**
 * GCM message
 */
class RegularPush implements PushMessage {

    @Override
    public void process(Context context, Bundle bundle) {
        // The id is required because it is also hashed into the pending-intent request code in
        // sendNotification.
        final String id = bundle.getString("id");
        if (id != null) {
            // Absent fields default to "", so the activity receives empty strings rather than
            // missing extras.
            final String payload = bundle.getString("payload", "");
            final String url = bundle.getString("url", "");
            final String image = bundle.getString("image", "");
            Timber.i("Notification received (new API): " + payload + ", id: " + id + ", url: " + url + ", image: " + image);
            sendNotification(context, id, payload, url, image);
        }
    }

    private void sendNotification(Context context, String id, String payload, String url, String image) {
        try {
            CharSequence tickerText = "Message Received";
            long when = System.currentTimeMillis();

            final NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Package name is needed for the application name and the sound resource
            Context applContext = context.getApplicationContext();
            String packageName = applContext.getPackageName();

            // The title is built from the app's display name, looked up by the package name of the
            // application context.
            CharSequence contentTitle = "Notification from " + Utils.getApplicationName(context, packageName);

            Intent notificationIntent = new Intent(context, NotificationViewActivity.class);
            notificationIntent.putExtra("text", payload);
            notificationIntent.putExtra("id", id);
            notificationIntent.putExtra("url", url);
            notificationIntent.putExtra("image", image);

            // The message id's hash as the request code gives each message its own pending intent,
            // with its own extras; FLAG_ONE_SHOT means it can be used only once. Android 12 and later
            // refuse a pending intent that doesn't say whether it is mutable.
            PendingIntent contentIntent = PendingIntent.getActivity(context, id.hashCode(),
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Uri soundUri = Uri.parse("android.resource://" + packageName +
                    "/raw/notification");

            Notification notification = NotificationBuilder.build(
                    context, R.drawable.notification_icon, contentTitle.toString(), tickerText.toString(), payload, soundUri, when, contentIntent, true);

            // The notification id is the millisecond field of the current time, so it lies between
            // 0 and 999; a push handled at 12:00:00.417 gets id 417.
            int messageId = Calendar.getInstance().get(Calendar.MILLISECOND);
            notificationManager.notify(messageId, notification);

        } catch (Exception e) {
            Timber.e(e, "Create notification (new version): ");
        }
    }
}
