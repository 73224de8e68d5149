/*
 * Checks that a connectivity broadcast starts the offline submit service only while a network is
 * active. With the active network cleared, the broadcast starts no service. With the network
 * restored, the same broadcast starts OfflineSubmitService with its offline-submit action.
 */
package com.solrafen.snappii.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.service.OfflineSubmitService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void aChangeToOnlineStartsTheOfflineSubmits() throws Exception {
        AppLoadTest.launch();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Drops the services started during the app launch, so the checks see only what the
        // broadcasts start.
        shadowOf(application).clearStartedServices();

        // Android tells the manifest's receiver of each change
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so idling runs the receiver before the
        // check.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(application).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(OfflineSubmitService.class.getName(), started.getComponent().getClassName());
        // The service is started with the action string that OfflineSubmitService builds from the
        // application.
        assertEquals(OfflineSubmitService.getOfflineSubmitIntentAction(application), started.getAction());
    }
}
