/*
 * Wraps a NotificationCompat.Builder so callers build a notification once, then show and cancel it
 * under a fixed ID. The nested Builder collects title, text, progress and actions. Its build
 * method adds the app's notification sound and hands everything to the private constructor, which
 * picks the ID and sets the small icon. Showing again with the same object reposts under the same
 * ID, updating the notification in place.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.snappii.project_database.R;

import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class SnappiiNotification {

    // Shared across instances so notifications without an explicit id do not replace each other
    private static final AtomicInteger notificationCounter = new AtomicInteger(0);

    private Context context;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Either the id given to the Builder or the next counter value: 1 for the first automatic id,
     * then 2, and so on.
     */
    private int notificationID;
    /**
     * Reflects only this object's show and cancel calls; a notification dismissed by the user or
     * by auto-cancel still reads as shown.
     */
    private boolean isShown = false;

    private SnappiiNotification(Context context, NotificationCompat.Builder builder, Integer notificationId) {
        this.context = context;
        this.mBuilder = builder;

        init(notificationId);
    }

    private void init(Integer notificationId) {
        if (notificationId == null) {
            notificationID = notificationCounter.incrementAndGet();
        } else {
            notificationID = notificationId;
        }

        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Set here rather than in the Builder, so every notification gets this icon and callers
        // cannot replace it.
        mBuilder.setSmallIcon(R.drawable.notification_icon);

    }

    public void show() {
        Timber.d("Show notification");
        mNotificationManager.notify(notificationID, mBuilder.build());
        isShown = true;
    }

    public void cancel() {
        Timber.d("Cancel notification");
        mNotificationManager.cancel(notificationID);
        isShown = false;
    }

    public boolean isShown() {
        return isShown;
    }

    public static class Builder {

        private final NotificationCompat.Builder builder;
        private Context context;
        /**
         * Boxed so null can mean no id was chosen, in which case a counter value is used.
         */
        private Integer notificationId;

        public Builder(Context context) {
            this.context = context;
            builder = new NotificationCompat.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setContentText(message);
            return this;
        }

        public Builder ongoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder indeterminateProgress() {
            // Max 0 and progress 0 with the indeterminate flag show a continuous bar with no
            // percentage.
            builder.setProgress(0, 0, true);
            return this;
        }

        public Builder addAction(NotificationCompat.Action action) {
            builder.addAction(action);
            return this;
        }

        public Builder dismissOnTap(boolean dismiss) {
            builder.setAutoCancel(dismiss);
            return this;
        }

        public Builder setNotificationId(int id) {
            this.notificationId = id;
            return this;
        }

        public SnappiiNotification build() {
            // The sound is set at build time from the raw resource named notification in this
            // app's package.
            builder.setSound(Uri.parse("android.resource://"
                    + context.getPackageName() + "/raw/notification"));

            return new SnappiiNotification(context, builder, notificationId);
        }
    }
}
