package com.solrafen.snappii.ui.listeners;

import android.content.Context;
import android.os.AsyncTask;

import com.solrafen.snappii.asynctask.SharedReportDownloadTask;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;

import java.util.EnumSet;
import java.util.List;

/**
 * Keeps the reports of a submit that ran with no screen to show them: each one is downloaded
 * without a dialog and recorded in the device's shared reports, for the user to open later. A
 * report that names no form is the submitted form's.
 */
public class SilentReportListener implements SharedReportListener {
    private final UniversalForm formControl;
    private final Context context;

    /**
     * The values are not needed to keep the reports.
     */
    public SilentReportListener(SFormValue formValue, UniversalForm formControl, Context context) {
        this.formControl = formControl;
        this.context = context;
    }

    @Override
    public void shareReportReceived(List<SharedReport> reports) {
        for (SharedReport report : reports) {
            if (report.formId == null) {
                report.formId = formControl.getControlId();
            }
            new SharedReportDownloadTask(context, report, EnumSet.of(SharedReport.Action.SAVE), false)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
