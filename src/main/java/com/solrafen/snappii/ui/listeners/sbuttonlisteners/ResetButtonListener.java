package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.values.SFormValue;

/**
 * Drops what the user entered on the form that the button is on: each input gets its value from
 * the form's row again, or is empty for a new row.
 */
public class ResetButtonListener extends ClearButtonListener {

    public ResetButtonListener(View parentView) {
        super(parentView);
    }

    @Override
    protected DatasourceItem getSourceItem(SFormValue formValue) {
        return formValue.getDatasourceItem();
    }
}
