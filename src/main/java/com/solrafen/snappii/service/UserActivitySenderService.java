/*
 * Sends batches of user action strings to the server, together with any actions saved by earlier
 * runs. When the device is offline, the app module is missing, or posting throws an `IOException`,
 * the batch is written to a database table and sent with a later batch. Callers go through
 * `startActionSendActivity`, which puts a copy of the list into the intent under an action and
 * extra key built from the class name.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.database.orm.UserActionsRecord;
import com.solrafen.snappii.database.orm.UserActionsTableHelper;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class UserActivitySenderService extends IntentService {
    public static final String ACTION_PREFIX = UserActivitySenderService.class.getName();
    private static final String ACTION_SEND_ACTIVITY = ACTION_PREFIX + ".action.sendActivity";

    private static final String SEND_ACTIVITY_EXTRA = ACTION_PREFIX + ".extra.activity";

    public UserActivitySenderService() {
        super("UserActivitySenderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored.
            if (ACTION_SEND_ACTIVITY.equals(action)) {
                final ArrayList<String> userActivity = intent.getStringArrayListExtra(SEND_ACTIVITY_EXTRA);
                performSendActivity(userActivity);
            }
        }
    }

    /**
     * Store to database or send to the server if network is available
     */
    private void performSendActivity(ArrayList<String> userActivity) {
        // Offline, only the new batch is stored; rows saved earlier stay in the table.
        if (!Utils.isConnected()) {
            storeInfoToDatabase(userActivity);
        } else {
            List<String> fullUserActivity = new ArrayList<>(userActivity);
            // Saved rows are appended after the new ones, and the table is cleared before the
            // send. On failure, `fullUserActivity` is stored again, which puts the earlier rows
            // back.
            addStoredInfoFromDatabase(fullUserActivity);
            Timber.v("Sending user actions:\n" + StringUtils.join(fullUserActivity, "\n"));
            NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
            boolean sentSuccessfully = false;

            try {
                SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
                // With no app module, `sentSuccessfully` stays false and the whole batch is
                // stored.
                if (appModule != null) {
                    UserCredentialsProvider userCredentialsProvider = appModule.getUserCredentialsProvider();
                    // All actions go in one request as a comma-joined string, tagged with the
                    // current user's id.
                    requestor.postActions(StringUtils.join(fullUserActivity, ","), userCredentialsProvider.getUserInfo().getID());
                    sentSuccessfully = true;
                }
            } catch (IOException e) {
                // Only an `IOException` falls back to storing the batch.
                Timber.e("User actions not sent due to error. They will be stored in database");
            }

            if (!sentSuccessfully) {
                storeInfoToDatabase(fullUserActivity);
            }
        }
    }

    private void addStoredInfoFromDatabase(List<String> userActivity) {
        final UserActionsTableHelper helper = UserActionsTableHelper.getHelper(this);
        try {
            final List<UserActionsRecord> userActionsRecords = helper.selectAll();
            for (UserActionsRecord userActionsRecord : userActionsRecords) {
                userActivity.add(userActionsRecord.getUserAction());
            }

            // The table is cleared only after every row has been read into the list.
            helper.clear();
        } catch (SQLException e) {
            Timber.e(e, "Error while retrieving stored user action from database");
        } finally {
            helper.close();
        }
    }

    private void storeInfoToDatabase(List<String> userActivity) {
        final UserActionsTableHelper helper = UserActionsTableHelper.getHelper(this);
        try {
            helper.addAll(userActivity);
        } catch (Exception e) {
            // A failed store is only logged.
            Timber.e(e, "Can't store user action to database");
        } finally {
            helper.close();
        }
    }

    public static void startActionSendActivity(Context context, List<String> userActivity) {
        Intent intent = new Intent(context, UserActivitySenderService.class);
        intent.setAction(ACTION_SEND_ACTIVITY);
        // `putStringArrayListExtra` needs an `ArrayList`, so any `List` is copied into one.
        intent.putStringArrayListExtra(SEND_ACTIVITY_EXTRA, new ArrayList<>(userActivity));
        context.startService(intent);
    }
}
