/*
 * Builds a notification from the given title, text, ticker, small icon, sound, timestamp and
 * auto-cancel flag, using the support-library builder.
 */
package com.solrafen.snappii.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public final class NotificationBuilder {
    public static Notification build(Context context, int iconId, String title, String ticker, String message, Uri sound, long when, PendingIntent pendingIntent, boolean isAutoCancel) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(ticker)
                .setSmallIcon(iconId)
                .setSound(sound)
                .setWhen(when)
                .setAutoCancel(isAutoCancel);

        // The content intent is set only when one is given. Without it, tapping the notification
        // opens nothing.
        if(pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        return notificationBuilder.build();
    }
}
