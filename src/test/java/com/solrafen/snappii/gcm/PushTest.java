/*
 * Drives push handling under Robolectric against the test server from ServerRule. A push is
 * delivered by starting SnappiiGcmListenerService with its data as intent extras. The tests then
 * read the notifications it posts, open them through their saved intents, and check the tokens
 * that RegistrationIntentService sent to the server. Each test first loads the app with
 * AppLoadTest.launch. Play services availability is set through a static call and is reset after
 * every test.
 */
package com.solrafen.snappii.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.snappii.project_database.R;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The manager comes from the same Robolectric application, so its shadow lists every
     * notification the code under test posts.
     */
    private final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Availability is global static state; restoring SUCCESS keeps a test that sets an error code
     * from affecting the next test.
     */
    @After
    public void playServicesBack() {
        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
    }

    /**
     * The push arrives as Play services delivers it: the listener service started with its data.
     */
    private static void push(String... data) {
        // Every push carries sender-1 as its "from" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SnappiiGcmListenerService.class).putExtra("from", "sender-1");
        // The arguments are key-value pairs, so an odd count throws on the last key. A value may
        // be empty, as the image of the first message shows.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // This calls onStartCommand directly with flags 0 and start id 1. The notification checks
        // right after each push rely on the service having posted by the time this returns.
        Robolectric.buildService(SnappiiGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Polls the server for app 42's tokens every 20 ms, up to 250 times (about 5 seconds). It
     * returns the map even when fewer than count have arrived, which leaves the shortfall to the
     * caller's assertion.
     */
    private Map<String, String> awaitTokens(int count) throws InterruptedException {
        for (int i = 0; i < 250 && server.server().pushTokens(42).size() < count; i++) {
            Thread.sleep(20);
        }
        return server.server().pushTokens(42);
    }

    /**
     * With Play services missing, register starts no service. Once they are available, the next
     * window starts registration services, which the test runs by hand. The server must then hold
     * two tokens, one keyed by the device id plus "/0".
     */
    @Test
    public void registrationSendsTheTokenOfEachSender() throws Exception {
        AppLoadTest.launch();
        NotificationSupport support = SnappiiApplication.getInstance().getAppModule().getNotificationSupport();
        // Clears the services started during the launch, so the null check below sees only what
        // register starts.
        shadowOf(application).clearStartedServices();
        // Play services' code for services missing from the device
        GoogleApiAvailability.setAvailability(1);
        support.register(application, "sender-1", "42");
        assertNull(shadowOf(application).peekNextStartedService());

        // the window that opens registers the app's sender id and the service's
        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
        StartApp.startNextActivity();
        // Drains the queue of started services and handles each RegistrationIntentService intent;
        // other services the window started are skipped.
        for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
            if (new ComponentName(application, RegistrationIntentService.class).equals(started.getComponent())) {
                Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
            }
        }
        Map<String, String> tokens = awaitTokens(2);
        assertEquals(2, tokens.size());
        assertTrue(tokens.keySet().toString(), tokens.containsKey(Utils.getDeviceId() + "/0"));

        // without a sender id nothing is registered
        RegistrationIntentService.start(application, null, "42", 0);
        Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(application).getNextStartedService()).create().handleIntent();
        // The count of registerForNotification calls stays at the two made above, so a null sender
        // sends nothing.
        assertEquals(2, server.server().received("registerForNotification").size());
    }

    /**
     * A push without an id posts nothing. A push with an id posts a notification whose content
     * intent opens NotificationViewActivity with the message text and a link button.
     */
    @Test
    public void aRegularPushShowsANotificationThatOpensTheMessage() throws Exception {
        AppLoadTest.launch();
        push("payload", "no id");
        assertEquals(0, shadowOf(notifications).size());

        push("id", "m1", "payload", "Harvest starts Monday", "url", "http://example.com/harvest", "image", "");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Harvest starts Monday", shadowOf(notification).getContentText());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationViewActivity view = Robolectric.buildActivity(NotificationViewActivity.class, open).setup().get();
        assertEquals("Harvest starts Monday", ((TextView) view.findViewById(R.id.txt_notification_text)).getText().toString());
        Button link = view.findViewById(R.id.btn_notification_link);
        // The button's label is built from the push's url.
        assertEquals("See more at http://example.com/harvest", link.getText().toString());
        link.performClick();
        // Clicking the link starts an activity whose data is that url.
        assertEquals("http://example.com/harvest", shadowOf(view).getNextStartedActivity().getDataString());

        // each message's notification opens that message
        push("id", "m2", "payload", "Harvest moved to Tuesday");
        push("id", "m3", "payload", "Harvest moved to Wednesday");
        // Each notification's saved intent must carry its own text in the "text" extra, so the
        // intents of the three messages have to stay distinct.
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            assertEquals(shadowOf(shown).getContentText(), shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("text"));
        }
    }

    /**
     * Pushes for a development version or for another app id post nothing. A live push for app 42
     * posts a sticky RefreshAppRequestEvent and notification 982375102, whose first action
     * restarts the app with the config the server now serves.
     */
    @Test
    public void anUpdatePushOffersToLoadTheNewConfig() throws Exception {
        AppLoadTest.launch();
        // a development version concerns only the app's owner, who isn't logged in
        push("appId", "42", "appType", "dev", "appVersion", "4", "appName", "Field Notes");
        push("appId", "41", "appType", "live", "appVersion", "4", "appName", "Other");
        assertEquals(0, shadowOf(notifications).size());

        JsonObject app = ServerRule.exampleApp();
        // The server's copy of the app loses its third tab and renames its first tab to Start.
        // That lets the assertions below tell the new config from the one loaded at launch.
        app.getAsJsonObject("config").getAsJsonArray("tabs").remove(2);
        app.getAsJsonObject("config").getAsJsonArray("tabs").get(0).getAsJsonObject().addProperty("title", "Start");
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        push("appId", "42", "appType", "live", "appVersion", "4", "appName", "Field Notes");
        assertEquals(42, EventBus.getDefault().getStickyEvent(BusMessages.RefreshAppRequestEvent.class).appId);
        Notification notification = shadowOf(notifications).getNotification(982375102);
        assertEquals("Field Notes was updated", shadowOf(notification).getContentTitle());

        // its OK action restarts the app, which loads the new config
        StartApp.launch(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals(3, SnappiiApplication.getConfig().getTabs().size());
        assertEquals(2, SnappiiApplication.getInstance().getAppModule().getAppLoadRequest().getBranch());
        // the window then shows the new config's tabs
        Activity window = StartApp.startNextActivity().get();
        // The bottom navigation holds one child per tab of the new config.
        assertEquals(3, ((ViewGroup) window.findViewById(R.id.bottom_navigation)).getChildCount());
        assertEquals("Start", ((Toolbar) window.findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * By default Robolectric lets any activity start. checkActivities(true) makes a link that no
     * activity resolves fail, and the view answers that with a toast and stays open.
     */
    @Test
    public void aMessagesLinkThatNoAppOpensLeavesTheMessageOnScreen() throws Exception {
        AppLoadTest.launch();
        push("id", "m2", "payload", "Harvest starts Monday", "url", "example.com/harvest");
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        NotificationViewActivity view = Robolectric.buildActivity(NotificationViewActivity.class, open).setup().get();
        // Android finds no app for a link without a scheme
        shadowOf(application).checkActivities(true);
        view.findViewById(R.id.btn_notification_link).performClick();
        assertEquals("No applications to open the link found on device", ShadowToast.getTextOfLatestToast());
        assertFalse(view.isFinishing());
    }
}
