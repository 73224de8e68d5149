package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.values.SFormValue;

/**
 * The step that runs one action of a form's submit with the form's values.
 */
public abstract class FormSubmitTask extends FormTask {
    private final FormAction action;
    private final SFormValue formValue;

    protected FormSubmitTask(FormAction action, SFormValue formValue) {
        this.action = action;
        this.formValue = formValue;
    }

    public FormAction getAction() {
        return action;
    }

    protected SFormValue getFormValue() {
        return formValue;
    }

    protected NewSnappiiRequestor getRequestor() {
        return NewSnappiiRequestor.getSharedInstance();
    }

    /**
     * A data source write that failed skips the actions after it, which work on the row it
     * writes.
     */
    @Override
    protected void setActionResult(ActionResult result) {
        if (result != null && !result.isSuccess() && action != null && action.isDataSourceAction()) {
            result.setFailNextOnError(true);
        }
        super.setActionResult(result);
    }
}
