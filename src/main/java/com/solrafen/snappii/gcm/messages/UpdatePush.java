/*
 * Reacts to an "application updated" push for the app currently loaded in this process. The pushed
 * appId must match the loaded app module. The update must also be on the live branch, or the
 * logged-in user must own the app. When both hold, a sticky RefreshAppRequestEvent is posted and a
 * notification is shown; its OK action restarts the app through AppRestarter with an update
 * request. Any exception, including a bad number in the bundle, is logged and stops handling.
 */
package com.solrafen.snappii.gcm.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.Utils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Message to update application
 */

public class UpdatePush implements PushMessage {
    private static final String TAG = UpdatePush.class.getSimpleName();

    @Override
    public void process(Context context, Bundle bundle) {
        try {
            // A missing appId becomes -1, which matches no loaded app id unless the loaded module
            // reports -1.
            final long appId = Long.parseLong(bundle.getString("appId", "-1"));

            final String appType = bundle.getString("appType");
            // appVersion has no default: if it is absent, getString gives null and parseLong
            // throws, so the push is ignored via the catch below.
            final ConfigVersion appVersion = new ConfigVersion(Long.parseLong(bundle.getString("appVersion")));
            // 0 = dev branch, 2 = live branch
            final int branch = "dev".equals(appType) ? 0 : 2;
            final String appName = bundle.getString("appName", "");

            final SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
            // Pushes for another app, or arriving while no app module is loaded, end here.
            if (appModule == null || appModule.getAppId() != appId) {
                // in case it is another application just stop
                return;
            }

            boolean isAppOwner = isAppOwner(appModule);

            // Any appType other than "dev", including null, counts as live. A "dev" push from a
            // non-owner, for example, is skipped.
            if (isAppOwner || (branch == 2)) {// in case owner, OR in case it concerns LIVE app

                // The event is sticky, so subscribers that register after this push still receive
                // the latest refresh request.
                sendEvent(appId, appVersion, branch, appName);
                sendNotification(context, appId, appType, appVersion, branch, appName);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * Compares the logged-in user's ID, as a string, with the config's userId; user ID 42 matches
     * only "42". Without a logged-in user or a config the answer is false.
     */
    private boolean isAppOwner(SnappiiAppModule appModule) {
        final UserLoginInfo userInfo = appModule.getUserCredentialsProvider().getUserInfo();
        if (userInfo == null) {
            return false;
        }

        final Config config = appModule.getConfig();
        if (config == null) {
            return false;
        }

        String appOwnerId = config.getUserId();
        return String.valueOf(userInfo.getID()).equals(appOwnerId);
    }

    private void sendNotification(
            Context context, long appId, String type, ConfigVersion version,
            int branch, String appName) {
        Timber.d(String.format(Locale.getDefault(), "appId: %d App type: %s %s", appId, type, version));

        // Every update push uses this same constant notification id.
        new SnappiiNotification.Builder(context)
                .setNotificationId(982375102)
                .setTitle(Utils.getLocalString(context,"refreshNotificationAlertMessage", R.string.refreshNotificationAlertMessage, appName))
                .setMessage(Utils.getLocalString(context,"refreshNotificationDialogMessage", R.string.refreshNotificationDialogMessage, appName))
                .addAction(new NotificationCompat.Action(0, Utils.getLocalString(context, "okButton", R.string.okButton),
                        createUpdateAppPendingIntent(context, appId, branch)))
                .dismissOnTap(true)
                .build()
                .show();
    }

    /**
     * Builds an AppLoadRequest for this app and branch with update state 1, the branch marked as
     * selected and the update check left on. AppRestarter.forceStart turns the request into the
     * launch intent. FLAG_CANCEL_CURRENT cancels any matching pending intent first, so the action
     * carries this push's request rather than an earlier one's.
     */
    private static PendingIntent createUpdateAppPendingIntent(Context context, long appId, int branch) {
        final AppLoadRequest pendingAppLoadRequest = new AppLoadRequest(appId, branch);
        pendingAppLoadRequest.setUpdateState(1);
        pendingAppLoadRequest.setBranchSelected(true);
        pendingAppLoadRequest.setNotCheckUpdate(false);
        // The cast requires the application context to be a SnappiiApplication. A
        // ClassCastException would be caught and logged in process.
        SnappiiAppModule appModule = ((SnappiiApplication) context.getApplicationContext()).getAppModule();
        AppRestarter appRestarter = appModule.getAppRestarter();
        Intent intent = appRestarter.forceStart(context, pendingAppLoadRequest);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The event is posted before the notification is shown, so in-app listeners learn of the
     * update even if the notification step fails.
     */
    private void sendEvent(long appId, ConfigVersion version, int branch, String appName) {
        final EventBus eventBus = EventBus.getDefault();
        eventBus.postSticky(new BusMessages.RefreshAppRequestEvent(appId, branch, version, appName));
    }
}
