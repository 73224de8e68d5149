package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.values.SFormValue;

/**
 * Opens the form of a table input's row over the form that holds the table: a new row, or one of
 * the table's rows to edit, as a copy. The form shows the table's columns, and its save puts the row
 * into the table, an edited one in the place of the row; Back leaves the table as it was.
 */
public class TableInputAddClick implements Executor {
    private final TableInput input;
    private final SFormValue formValue;
    private final SFormValue row;

    /**
     * Adds a row to the table on the form whose values are given.
     */
    public TableInputAddClick(Context context, STableInputView view, TableInput input, SFormValue formValue) {
        this(input, formValue, null);
    }

    /**
     * @param formValue the values of the form that holds the table; null for the form on screen
     * @param row       the table's row to edit; null for a new one
     */
    public TableInputAddClick(TableInput input, SFormValue formValue, SFormValue row) {
        this.input = input;
        this.formValue = formValue;
        this.row = row;
    }

    @Override
    public void execute() {
        ListInputAddEditForm form = new ListInputAddEditForm(null, input, row == null
                ? DataSourceEnums.SubmissionType.ADD : DataSourceEnums.SubmissionType.UPDATE, input.getControlId() + "-row");
        SnappiiApplication.getConfig().addControlToControlMap(form);
        SFormValue value = row != null ? row.clone(form.getControlId()) : new SFormValue();
        value.setControlId(form.getControlId());
        value.setEditedRow(row);
        value.setParentValue(formValue);
        SnappiiApplication.getFormManager().pushForm(value);
    }
}
