/*
 * Tests UserActivitySenderService. When the device is offline or the server can't be reached, user
 * actions are kept in the device's user-actions table. Once sending works, the waiting actions go
 * out together with the new one and are removed from the table.
 */
package com.solrafen.snappii.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.database.orm.UserActionsRecord;
import com.solrafen.snappii.database.orm.UserActionsTableHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserActivitySenderServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Clears earlier starts, so getNextStartedService returns exactly the service that this call
     * starts.
     */
    private void send(String action) {
        shadowOf(application).clearStartedServices();
        UserActivitySenderService.startActionSendActivity(application, Collections.singletonList(action));
        Robolectric.buildIntentService(UserActivitySenderService.class, shadowOf(application).getNextStartedService())
                .create().handleIntent();
    }

    /**
     * Lists the action names that still wait in the table, and closes the helper after reading.
     */
    private List<String> waiting() throws Exception {
        UserActionsTableHelper helper = UserActionsTableHelper.getHelper(application);
        List<String> actions = new ArrayList<>();
        for (UserActionsRecord record : helper.selectAll()) {
            actions.add(record.getUserAction());
        }
        helper.close();
        return actions;
    }

    @Test
    public void actionsReachTheServerOrWaitOnTheDevice() throws Exception {
        AppLoadTest.launch();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send("OpenedApp");
        assertEquals(Collections.singletonList("OpenedApp"), waiting());
        assertTrue(server.server().userActions(42).isEmpty());

        // online again: the waiting actions go with the new one, and leave the device
        shadowOf(connectivity).setActiveNetworkInfo(online);
        send("ClickedTabNative");
        // The new action comes first and the waiting one after it.
        assertEquals(Arrays.asList("ClickedTabNative", "OpenedApp"), server.server().userActions(42));
        assertTrue(waiting().isEmpty());

        // a server that can't be reached leaves them on the device
        server.server().stop();
        send("Closed");
        // The earlier actions have already left the device, so only "Closed" waits after the
        // failed send.
        assertEquals(Collections.singletonList("Closed"), waiting());
    }
}
