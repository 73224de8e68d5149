/*
 * Builds a notification with title, message and id 7, shows it, and checks the shadow
 * NotificationManager. The posted notification must carry the title, the text and the app's small
 * icon. After cancel, the notification must report that it is not shown and the manager must hold
 * no notifications.
 */
package com.solrafen.snappii.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.snappii.project_database.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnappiiNotificationTest {

    @Test
    public void showPostsTheNotificationAndCancelRemovesIt() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        SnappiiNotification notification = new SnappiiNotification.Builder(context)
                .setTitle("Upload").setMessage("Sending form").setNotificationId(7).build();
        notification.show();

        // isShown is checked on the wrapper itself, apart from what the manager holds.
        assertTrue(notification.isShown());
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Upload", shadowOf(posted).getContentTitle());
        assertEquals("Sending form", shadowOf(posted).getContentText());
        // The small icon is an Icon, and its resource id must be the app's notification icon.
        assertEquals(R.drawable.notification_icon, posted.getSmallIcon().getResId());
        // the icon is a real drawable resource of the app
        assertTrue(context.getResources().getDrawable(R.drawable.notification_icon, null).getIntrinsicWidth() > 0);

        notification.cancel();
        assertFalse(notification.isShown());
        // A size of 0 means no notification at all is left, not just none under id 7.
        assertEquals(0, shadowOf(manager).size());
    }
}
