/*
 * Starts OfflineSubmitService with its offline-submit action when a broadcast arrives while the
 * device is online and the app configuration is loaded.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.utils.Utils;

import timber.log.Timber;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The sticky broadcast replayed on registration is skipped, so registering alone does not
        // start a submit.
        if (isInitialStickyBroadcast()) {
            Timber.i("Initial sticky event");
        } else {
            boolean isConnected = Utils.isConnected();
            String action = OfflineSubmitService.getOfflineSubmitIntentAction(context);
            // Matching the offline-submit action only changes logging; every non-initial broadcast
            // runs the same connectivity check.
            if(intent.getAction().equals(action)) {
                Timber.i("Starting offline submit by intent " + intent.getAction());
            }
            if (isConnected) {
                Timber.i("Is online!");

                // The service is not started while the config is null; a later broadcast can try
                // again.
                if (SnappiiApplication.getConfig() == null) {
                    Timber.e("Config is null. Can not start submit pending data");
                    return;
                }

                Timber.i("Starting offline submit service");
                Intent i = new Intent(context, OfflineSubmitService.class);
                i.setAction(action);

                context.startService(i);
            } else {
                Timber.i("Is offline!");
            }
        }

    }
}
