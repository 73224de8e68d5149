/*
 * Runs one stored form submission in the background and keeps the stored record up to date.
 * onPreExecute rebuilds the form from the record and may show a dialog. doInBackground reads the
 * fields it set, which depends on AsyncTask running onPreExecute first. It runs prepare tasks and
 * then submit tasks, gathering results and shared reports. It then deletes the record or trims it
 * to the actions still pending. onPostExecute closes the dialog, passes the reports to the
 * listener and calls the onFormSubmitted hook.
 */
package com.solrafen.snappii.submit;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.tasks.FormPrepareTask;
import com.solrafen.snappii.submit.tasks.FormSubmitTask;
import com.solrafen.snappii.submit.tasks.SubmitTasksFactory;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class AsyncFormSubmit extends AsyncTask<Boolean, Void, List<ActionResult>> {
    final private Context context;
    private FormSubmitTaskRecord submitTaskRecord;
    private CustomProgressDialog progressDialog;
    private FullScreenProgressDialog fullScreenProgressDialog;
    /**
     * Defaults to true, so the two-argument constructor shows no dialog and creates no upload
     * progress listener.
     */
    private boolean isQuiet = true;
    /**
     * Taken from the form in onPreExecute. It picks the labelled progress dialog over the
     * full-screen one and enables progress updates.
     */
    private boolean isShowMessages = false;
    private UniversalForm formControl;
    private String progressMessage;
    /**
     * Filled on the background thread from tasks that finished successfully, then read on the UI
     * thread in onPostExecute.
     */
    private List<SharedReport> reports = new ArrayList<SharedReport>();
    private SharedReportListener sharedReportListener = null;

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord) {
        this.context = context;
        this.submitTaskRecord = submitTaskRecord;
    }

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord,
                           boolean isQuiet, SharedReportListener listener) {
        this(context, submitTaskRecord, isQuiet);
        this.sharedReportListener = listener;
    }

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord, boolean isQuiet) {
        this(context, submitTaskRecord);
        this.isQuiet = isQuiet;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // formControl, isShowMessages and progressMessage are set here on the UI thread and read
        // later by doInBackground.
        formControl = SubmitUtils.getUniversalFormFromRecord(submitTaskRecord);
        isShowMessages = formControl.isShowMessages();
        progressMessage = getProgressMessage(formControl);

        try {
            if (!isQuiet) {
                if (isShowMessages) {
                    // When not quiet, the context must be an Activity. A failed cast or show is
                    // logged, and the dialog field stays null.
                    progressDialog = CustomProgressDialog.show((Activity) context, progressMessage, true);
                } else {
                    fullScreenProgressDialog = FullScreenProgressDialog.show((Activity) context);
                }
            }
        } catch (Exception e) {
            Timber.e(e.toString());
        }
    }

    @Override
    protected List<ActionResult> doInBackground(Boolean... params) {
        // The first parameter decides whether pending queries are allowed. Calling execute() with
        // no parameters means true.
        boolean pendingQueriesAllowed = true;
        if (params.length > 0) {
            pendingQueriesAllowed = params[0];
        }

        List<ActionResult> results = new ArrayList<>();

        // The upload listener is built here on the background thread. Its callbacks post dialog
        // updates to the main thread.
        List<FormPrepareTask> formPrepareTasks = SubmitTasksFactory.createPrepareTasks(getUploadProgressListener(), submitTaskRecord.getFormValue(),
                submitTaskRecord.getActions(), false);

        // Prepare tasks run in order. The first failure ends the run with only that task's result,
        // if it has one. Submit tasks are then never created and the stored record is left as it
        // was, unless the result is unrecoverable: then the record is deleted.
        for (FormPrepareTask formPrepareTask : formPrepareTasks) {
            formPrepareTask.run();
            if (formPrepareTask.isSuccessfullyFinished()) {
                if (formPrepareTask.hasReports()) {
                    reports.addAll(formPrepareTask.getReports());
                }
            } else {
                ActionResult actionResult = formPrepareTask.getResult();
                if (actionResult != null) {
                    results.add(actionResult);
                }
                if (hasUnrecoverableError(results)) {
                    SubmitUtils.removeFormSubmissionTask(context, submitTaskRecord.getId());
                }

                return results;
            }
        }

        // After the prepare tasks, the dialog goes back to the start message and the intermediate
        // flag goes back to true. The upload listener had set it to false.
        if (!isQuiet && isShowMessages) {
            updateProgressDialog(progressMessage, true);
        }

        List<FormSubmitTask> formSubmitTasks = SubmitTasksFactory.createSubmitTasks(pendingQueriesAllowed, submitTaskRecord,
                formControl
        );
        if (!formSubmitTasks.isEmpty()) {
            List<FormSubmitTask> completedActions = new ArrayList<>();
            // Every submit task's non-null result is kept, whether or not the task succeeded. A
            // failed task does not stop the loop unless its result asks for that through
            // failNextOnError. Example: with tasks A, B and C, if B fails with that flag, C never
            // runs.
            for (FormSubmitTask formSubmitTask : formSubmitTasks) {
                formSubmitTask.run();
                ActionResult result = formSubmitTask.getResult();
                if (result != null) {
                    results.add(result);
                }

                if (formSubmitTask.isSuccessfullyFinished()) {
                    completedActions.add(formSubmitTask);
                    if (formSubmitTask.hasReports()) {
                        reports.addAll(formSubmitTask.getReports());
                    }
                    continue;
                }

                if (result != null && result.failNextOnError()) {
                    break;
                }
            }

            // Only failed and never-run tasks remain, so in the example the list is [B, C]. An
            // empty list means every task succeeded.
            formSubmitTasks.removeAll(completedActions);
        }

        // The record is marked finished only when no task remains and Utils.isConnected() returns
        // true.
        markTaskFinishedIfListEmpty(formSubmitTasks);

        // If tasks remain and a result is unrecoverable, the record is deleted. Otherwise it is
        // trimmed to the remaining actions.
        if (!formSubmitTasks.isEmpty() && hasUnrecoverableError(results)) {
            SubmitUtils.removeFormSubmissionTask(context, submitTaskRecord.getId());
        } else {
            updateFormSubmissionInfo(formSubmitTasks);
        }

        Timber.d("Form processed");
        return results;
    }

    /**
     * Null entries are skipped. The result is true as soon as any result is not recoverable after
     * an error, and false for an empty list.
     */
    private boolean hasUnrecoverableError(List<ActionResult> results) {
        return FluentIterable.from(results).anyMatch(new Predicate<ActionResult>() {
            @Override
            public boolean apply(ActionResult input) {
                return (input != null && !input.isRecoverableAfterError());
            }
        });
    }

    private boolean markTaskFinishedIfListEmpty(List<FormSubmitTask> list) {
        if (list.isEmpty() && Utils.isConnected()) {
            submitTaskRecord.setFinished(true);
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(List<ActionResult> results) {
        try {
            if (!isQuiet) {
                if (isShowMessages) {
                    // The dialog dismissed here is the one chosen in onPreExecute by the same two
                    // flags.
                    progressDialog.dismiss();
                } else {
                    fullScreenProgressDialog.dismiss();
                }
            }

            processReports();
        } catch (Exception e) {
            Timber.e(e.toString());
        }

        // Called outside the try block, so the hook still runs when dismissing the dialog or
        // sharing reports throws.
        onFormSubmitted(results);
    }

    private String getProgressMessage(UniversalForm control) {
        String message = control.getSubmitStartedMessage();
        // A null or blank submit-started message falls back to the localized "waitForSubmit"
        // string.
        if (!StringUtils.isNotBlank(message)) {
            message = Utils.getLocalString("waitForSubmit");
        }
        return message;
    }

    private void processReports() {
        if (sharedReportListener != null && !reports.isEmpty()) {
            sharedReportListener.shareReportReceived(reports);
        }
    }

    /**
     * An empty hook that receives the results on the UI thread; subclasses override it.
     */
    public void onFormSubmitted(List<ActionResult> results) {

    }

    /**
     * Actions are matched by equals() through contains(). Example: if the record holds [A, B, C]
     * and tasks for B and C remain, A is removed and [B, C] is saved. If no tasks remain, every
     * action is removed and the record is deleted.
     */
    private void updateFormSubmissionInfo(List<FormSubmitTask> currentProcessingTasks) {
        List<FormAction> failedActions = new ArrayList<>();
        if (currentProcessingTasks != null && !currentProcessingTasks.isEmpty()) {
            for (FormSubmitTask task : currentProcessingTasks) {
                failedActions.add(task.getAction());
            }
        }

        Iterator<FormAction> actionIterator = submitTaskRecord.getActions().getList().iterator();
        while (actionIterator.hasNext()) {
            FormAction next = actionIterator.next();
            if (!failedActions.contains(next)) {
                actionIterator.remove();
            }
        }

        if (submitTaskRecord.getActions().getList().isEmpty()) {
            SubmitUtils.removeFormSubmissionTask(context, submitTaskRecord.getId());
        } else {
            updateFormSubmissionTask();
        }
    }

    /**
     * An update failure is logged and not rethrown. The helper is closed in either case.
     */
    private void updateFormSubmissionTask() {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.update(submitTaskRecord);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            helper.close();
        }
    }

    /**
     * Called from the background thread, so the change is posted to the main looper. It does
     * nothing when progressDialog is null, as in quiet or full-screen mode.
     */
    private void updateProgressDialog(final String label, final boolean isIntermediate) {
        Runnable updateDialog = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setLabel(label);
                    progressDialog.setIntermediate(isIntermediate);
                }
            }
        };

        runOnUi(updateDialog);
    }

    /**
     * Returns null unless the labelled dialog is shown. Creating the listener also switches the
     * dialog to an "Uploading files" label with the intermediate flag set to false.
     */
    private UploadProgressListener getUploadProgressListener() {
        UploadProgressListener listener = null;

        if (!isQuiet && isShowMessages) {
            listener = new UploadProgressListener() {

                @Override
                public void uploadEvent(UploadEvent event) {
                }

                @Override
                public void uploadProgressChanged(final long progressValue, final long maxValue) {
                    Runnable updateDialogRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                // The percentage is computed in double and truncated to int.
                                // Example: 50 of 200 gives 25.
                                progressDialog.setProgressPercentage((int) (100 * ((double) progressValue / maxValue)));
                            }
                        }
                    };

                    runOnUi(updateDialogRunnable);
                }
            };

            updateProgressDialog("Uploading files", false);
        }

        return listener;
    }

    private void runOnUi(Runnable runnable) {
        // A new Handler bound to the main looper is made on each call.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(runnable);
    }
}
