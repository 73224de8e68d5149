package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.values.SFormValue;

/**
 * Opens a form over the one on screen. The form opened is on the row of the values it is opened
 * from, and keeps them as its parent's values.
 */
public class SFormButtonClick implements Executor {
    private final String controlId;
    private final SFormValue formValue;
    private final String key;

    /**
     * @param formValue the values of the form that the button is on; null for none
     */
    public SFormButtonClick(String controlId, SFormValue formValue) {
        this(controlId, formValue, null);
    }

    /**
     * @param key the key of the window whose filter values the opened form reads; null for the
     *            form's id
     */
    public SFormButtonClick(String controlId, SFormValue formValue, String key) {
        this.controlId = controlId;
        this.formValue = formValue;
        this.key = key;
    }

    @Override
    public void execute() {
        SFormValue value = new SFormValue(controlId);
        value.setKey(key);
        if (formValue != null) {
            value.setParentValue(formValue);
            value.setDatasourceItem(formValue.getDatasourceItem());
        }
        SnappiiApplication.getFormManager().pushForm(value);
    }
}
