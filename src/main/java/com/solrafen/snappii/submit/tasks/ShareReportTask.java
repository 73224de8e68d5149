package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.LinkedHashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * A shared report action: the server makes a report of the submitted form from its values, and
 * the report is handed to the user. While the device is offline nothing runs, and the action
 * waits; a report that the server refuses to make is not asked for again.
 */
class ShareReportTask extends FormSubmitTask {
    private final String formId;

    ShareReportTask(FormAction action, SFormValue formValue, String formId) {
        super(action, formValue);
        this.formId = formId;
    }

    @Override
    public void run() {
        if (!Utils.isConnected()) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (SValue value : getFormValue().getValues()) {
            if (value != null && value.getControlId() != null && !(value instanceof SFormValue)) {
                values.put(value.getControlId(), value.toString());
            }
        }
        ActionResult result = new ActionResult();
        try {
            SharedReport report = getRequestor().shareReport(formId, values);
            addReport(report);
            result.setSuccess(true);
        } catch (SnappiiApiException e) {
            result.setResult(e.getMessage());
            result.setRecoverableAfterError(false);
        } catch (SnappiiClientException e) {
            Timber.e(e, "Report not made");
            result.setResult(e.getMessage());
        }
        setSuccessfullyFinished(result.isSuccess());
        setActionResult(result);
    }
}
