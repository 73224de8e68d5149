/*
 * Loads the rows of a table selection's data source, lets the user check them in a multi-choice
 * dialog, and stores the checked rows as the control's value on the form. execute resolves the
 * control and starts an asynchronous select, whose success handler calls offer to build the row
 * labels and first check marks and show the dialog. OK calls select, which builds the value from
 * the same item list and check array, adds it to the form's values, and redraws the current tab
 * when that form is on screen. The control field is set in execute and read by both later steps,
 * so execute must run first.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Opens a table selection over the form that it is on: the rows of its data source that its filter
 * picks with the form's values are listed, the rows picked before checked, and those that the user
 * checks become the table's value, each row holding its mapped fields under their inputs' ids.
 */
public class TableSelectionClick implements Executor {
    private final String controlId;
    private final SFormValue formValue;
    /**
     * Set by execute, not by the constructor, so offer and select work only after execute has run.
     */
    private TableSelectionControl control;

    public TableSelectionClick(String controlId, SFormValue formValue) {
        this.controlId = controlId;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        Control button = SnappiiApplication.getConfig().getControlById(controlId);
        // When the id names a control that wraps the selection, the wrapped control is used.
        control = (TableSelectionControl) (button instanceof TableSelectionControl ? button : button.getWrappedControl());
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        control.getServerFilter().assignToQuery(formValue.getKey(), query);
        // The largest int as page size brings every matching row in one page, since the dialog
        // shows a single list.
        query.setPageSize(Integer.MAX_VALUE);
        DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                // A failed select is only logged, so the user sees no dialog and the stored value
                // stays as it was.
                if (result.isSuccess()) {
                    offer(result.getItems());
                } else {
                    Timber.e(result.getErrorMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e);
            }
        });
    }

    private void offer(final List<DatasourceItem> items) {
        // With no activity to show the dialog on, the loaded rows are dropped.
        Activity activity = SnappiiApplication.getFormManager().getActivity();
        if (activity == null) {
            return;
        }
        String[] labels = new String[items.size()];
        final boolean[] checked = new boolean[items.size()];
        SValue picked = formValue.getValueByControlId(control.getControlId());
        for (int i = 0; i < items.size(); i++) {
            // A row starts checked only when the stored value is a table selection that holds it
            // by primary key; otherwise every box starts unchecked.
            checked[i] = picked instanceof STableSelectionValue && isPicked((STableSelectionValue) picked, items.get(i));
            List<String> cells = new ArrayList<>();
            for (TableSelectionDataMapping mapping : control.getFields()) {
                SValue cell = items.get(i).getValues().get(mapping.getFieldId());
                // A missing field or text gives an empty cell so the columns stay in order: fields
                // name and city with no city give "Ann | ".
                cells.add(cell != null && cell.getTextValue() != null ? cell.getTextValue() : "");
            }
            labels[i] = android.text.TextUtils.join(" | ", cells);
        }
        new AlertDialog.Builder(activity)
                .setTitle(control.getTitle())
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // This is the same array that select reads, so OK takes the checks as they
                        // stand; Cancel drops them and leaves the stored value unchanged.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(items, checked);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    /**
     * Whether the value holds the row, by its primary key.
     */
    private static boolean isPicked(STableSelectionValue value, DatasourceItem item) {
        for (SFormValue row : value.getRows()) {
            // A stored row with no data source item, or an item with no primary key, never counts
            // as picked.
            if (row.getDatasourceItem() != null && item.getPrimaryKey() != null
                    && item.getPrimaryKey().equals(row.getDatasourceItem().getPrimaryKey())) {
                return true;
            }
        }
        return false;
    }

    private void select(List<DatasourceItem> items, boolean[] checked) {
        STableSelectionValue value = new STableSelectionValue();
        value.setControlId(control.getControlId());
        // The value keeps the field mappings along with its rows.
        value.getFields().addAll(control.getFields());
        for (int i = 0; i < items.size(); i++) {
            if (checked[i]) {
                SFormValue row = new SFormValue(control.getControlId());
                row.setDatasourceItem(items.get(i));
                for (TableSelectionDataMapping mapping : control.getFields()) {
                    SValue cell = items.get(i).getValues().get(mapping.getFieldId());
                    // Unlike the label, which shows a blank, a field the item lacks gives the row
                    // no cell at all; each cell is a clone under the mapped input's id, e.g. field
                    // "city" stored as input "cityInput".
                    if (cell != null) {
                        row.addControlValue(cell.clone(mapping.getInputFieldId()));
                    }
                }
                value.getRows().add(row);
            }
        }
        // Unchecking everything still stores a value for the control, marked empty.
        value.setEmpty(value.getRows().isEmpty());
        formValue.addControlValue(value);
        // the form on screen shows the rows, and its formulas read them
        FormManager formManager = SnappiiApplication.getFormManager();
        // The check is by reference, so the tab is redrawn only when these are the very values the
        // screen shows.
        if (formManager.getCurrentValue() == formValue) {
            formManager.changeTab(formManager.getCurrentTab());
        }
    }
}
