package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.List;

import timber.log.Timber;

/**
 * Empties every input of the form that the button is on, on all its pages, and shows the form
 * anew when it is the one on screen.
 */
public class ClearButtonListener implements Executor {
    private final View parentView;

    public ClearButtonListener(View parentView) {
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        if (!(parentView instanceof FormView)) {
            Timber.e("Clear button is not on a form");
            return;
        }
        FormView formView = (FormView) parentView;
        SFormValue formValue = formView.getFormValue();
        Control form = SnappiiApplication.getConfig().getControlById(formView.getFormControlId());
        List<Control> controls = form != null ? form.getControls() : null;
        if (controls != null) {
            DatasourceItem source = getSourceItem(formValue);
            for (Control control : controls) {
                formValue.addControlValue(SValueFactory.createControlValue(control, source));
            }
        }
        FormManager formManager = SnappiiApplication.getFormManager();
        if (formManager.getCurrentValue() == formValue) {
            // shows the tab's form on screen again, now from the values set here
            formManager.changeTab(formManager.getCurrentTab());
        }
    }

    /**
     * The row whose values the inputs get: none, so that they are empty.
     */
    protected DatasourceItem getSourceItem(SFormValue formValue) {
        return null;
    }
}
