package com.solrafen.snappii.submit;

import android.content.Context;
import android.os.AsyncTask;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.listeners.SilentReportListener;
import com.solrafen.snappii.utils.SubmitUtils;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

/**
 * Submits a form that is not shown: its record is kept like any submit's, then its actions run
 * without a dialog, and the reports they make are kept silently. Returns once the actions ran.
 */
public class ShadowFormSubmit {
    private final UniversalForm formControl;

    public ShadowFormSubmit(UniversalForm formControl) {
        this.formControl = formControl;
    }

    public void submit(FormSubmitTaskRecord record) {
        Context context = SnappiiApplication.getContext();
        try {
            SubmitUtils.saveFormSubmissionTask(context, record);
            new AsyncFormSubmit(context, record, true, new SilentReportListener(record.getFormValue(), formControl, context))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (SQLException | ExecutionException e) {
            Timber.e(e, "Shadow submit failed");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
