/*
 * When online with a loaded config, runs pending offline work in a fixed order: geotracking
 * locations first, then unfinished form submissions, then queued data source queries. One
 * notification shows progress, but only once a step finds work. At the end it is replaced by a
 * success or failure message. A flag set through a synchronized check stops a second run from
 * starting while one is active, and every exit path clears it.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DatasourceSynchronizer;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.service.geotracking.TrackingSynchronizer;
import com.solrafen.snappii.submit.AsyncFormSubmit;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.listeners.SilentReportListener;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class OfflineSubmitService extends IntentService {

    /**
     * These messages are looked up once, when the class loads.
     */
    private static final String START_SYNCH_PENDING_QUERY = Utils.getLocalString("offlineDataSyncStarted", "Data sync is in progress");
    private static final String SYNCH_PENDING_QUERY_COMPLETED = Utils.getLocalString("offlineDataSyncFinished", "Data was successfully synced");
    private static final String SYNCH_PENDING_QUERY_ERROR = Utils.getLocalString("offlineDataSyncError", "Data sync failed");

    private Config config;
    private SnappiiNotification notification;
    /**
     * Set only through the synchronized `isSubmitInProgress()`; cleared on every exit from
     * `onHandleIntent`.
     */
    private volatile boolean isSubmitInProgress = false;

    public OfflineSubmitService() {
        super(OfflineSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isSubmitInProgress()) {
            Timber.i("Submit is already in progress. Don't start another one.");
            return;
        }
        if (!Utils.isConnected()) {
            Timber.i("No Internet connection.");
            // Each early return clears the flag so that a later intent can run.
            isSubmitInProgress = false;
            return;
        }

        if (SnappiiApplication.getConfig() == null) {
            Timber.i("Config is null. Can't sync offline data");
            isSubmitInProgress = false;
            return;
        }

        //TODO: try to don't load config every time
        config = SnappiiApplication.getConfig();
        String packageName = getApplicationContext().getPackageName();
        String appName = Utils.getApplicationName(this, packageName);
        SnappiiNotification.Builder builder = new SnappiiNotification.Builder(getApplicationContext())
                .indeterminateProgress()
                .ongoing(true)
                .setMessage(START_SYNCH_PENDING_QUERY).setTitle(appName);
        // Built but not yet shown; a step shows it only when it has work to do.
        notification = builder.build();
        boolean result = startSyncGeotracking();
        // `&=` on booleans does not short-circuit, so all three steps run even after a failure.
        // The result is true only if every step returns true.
        result &= startSubmitFormData();
        result &= startDatasourceSynchronization();

        // When no step showed the notification, nothing is shown at the end. On success the
        // ongoing progress notification is cancelled before the completion message is shown.
        if (notification.isShown()) {
            builder = new SnappiiNotification.Builder(this).setTitle(appName);
            if (result) {
                notification.cancel();
                builder.setMessage(SYNCH_PENDING_QUERY_COMPLETED);
            } else {
                builder.setMessage(SYNCH_PENDING_QUERY_ERROR);
            }
            notification = builder.build();
            notification.show();
        }
        isSubmitInProgress = false;
    }

    private boolean startSyncGeotracking() {
        // Returns the location sync's own success flag.
        return TrackingSynchronizer.get().syncLocationToDynamoTable(SnappiiApplication.getContext());
    }

    private boolean startDatasourceSynchronization() {
        return executePendingQueries(SnappiiApplication.getContext());
    }

    private boolean startSubmitFormData() {
        return submitOfflineData(SnappiiApplication.getContext());
    }

    /**
     * Returns true when there are no pending queries; the notification is shown only when there
     * are some.
     */
    private synchronized boolean executePendingQueries(Context context) {
        boolean executeResult = true;
        Timber.i("executePendingQueries started");
        DatasourceSynchronizer dss = new DatasourceSynchronizer(this, config);
        if (dss.getCount() > 0) {
            if (!notification.isShown()) {
                notification.show();
            }
            executeResult = dss.startSync();
        }
        return executeResult;
    }

    /**
     * Checks and sets the flag in one locked step: it returns false and claims the flag when it
     * was free, and returns true when a run already holds it.
     */
    private synchronized boolean isSubmitInProgress() {
        boolean result = true;
        if (!isSubmitInProgress) {
            isSubmitInProgress = true;
            result = false;
        }
        return result;
    }

    private synchronized boolean submitOfflineData(Context context) {
        boolean result = true;
        final FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            List<FormSubmitTaskRecord> forms = helper.getUnfinished();
            // Returning here still runs the `finally` block, which closes the helper.
            if (forms.isEmpty()) {
                Timber.i("No items to submit!");
                return true;
            } else {
                if (!notification.isShown()) {
                    notification.show();
                }
                boolean allFinished = true;
                Timber.i("Items to submit: " + forms.size());
                for (final FormSubmitTaskRecord data : forms) {
                    Timber.i("submit started");
                    SFormValue formValue = data.getFormValue();
                    UniversalForm universalForm = SubmitUtils.getUniversalFormFromRecord(data);
                    // A form that needs OAuth is not submitted here. A sticky event carrying the
                    // datasource id and the record id is posted instead, for a listener to handle.
                    Integer authDatasourceId = OAuthHelper.getOAuthDatasourceId(universalForm);

                    if (authDatasourceId == null) {
                        SharedReportListener reportListener = new SilentReportListener(formValue, universalForm, context);
                        AsyncFormSubmit task = new AsyncFormSubmit(context, data, true, reportListener) {
                            @Override
                            public void onFormSubmitted(List<ActionResult> results) {
                                Object msg = FormSubmitResultsHandler.getEventBusMessage(results);
                                if (msg != null) {
                                    // Posted as sticky so that a subscriber that registers later
                                    // still receives the submit result.
                                    EventBus.getDefault().postSticky(msg);
                                }
                            }
                        };
                        // Wait until the submit finishes before handling the next record
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                        Timber.i("data has been sent");
                    } else {
                        BusMessages.OAuthRegistrationEvent event = new BusMessages.OAuthRegistrationEvent(authDatasourceId,
                                data.getId());
                        EventBus.getDefault().postSticky(event);
                    }
                    // Each record's finished state is read after its submit. OAuth records that
                    // are still unfinished also make the overall result false.
                    allFinished &= data.isFinished();
                }
                result = allFinished;
            }
        } catch (Exception e) {
            // Any failure, including one raised by waiting on the task, makes the whole step
            // return false.
            Timber.e(e);
            result = false;
        } finally {
            helper.close();
        }
        return result;
    }

    public static String getOfflineSubmitIntentAction(Context context) {
        // The action is the app's package name plus a fixed suffix; a package named p gives
        // "p.custom.intent.OFFLINE_SUBMIT".
        String result = context.getApplicationContext().getPackageName() + ".custom.intent.OFFLINE_SUBMIT";
        Timber.d(result);
        return result;
    }
}
