package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a row to a table input: a dialog asks for each column's value, and the row joins the
 * table's value in the form's values and on screen.
 */
public class TableInputAddClick implements Executor {
    private final Context context;
    private final STableInputView view;
    private final TableInput input;
    private final SFormValue formValue;

    public TableInputAddClick(Context context, STableInputView view, TableInput input, SFormValue formValue) {
        this.context = context;
        this.view = view;
        this.input = input;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        final List<Control> columns = input.getControls() != null ? input.getControls() : new ArrayList<Control>();
        final List<EditText> fields = new ArrayList<>();
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        for (Control column : columns) {
            EditText field = new EditText(context);
            field.setHint(StringUtils.defaultIfBlank(column.getTitle(), column.getName()));
            fields.add(field);
            form.addView(field);
        }
        new AlertDialog.Builder(context)
                .setTitle(input.getTitle())
                .setView(form)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SFormValue row = new SFormValue(input.getControlId());
                        for (int i = 0; i < columns.size(); i++) {
                            SValue cell = new SValue(columns.get(i).getControlId());
                            String text = fields.get(i).getText().toString();
                            cell.setTextValue(text);
                            cell.setEmpty(text.isEmpty());
                            row.addControlValue(cell);
                        }
                        addRow(row);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    private void addRow(SFormValue row) {
        SValue kept = formValue.getValueByControlId(input.getControlId());
        STableInputValue table;
        if (kept instanceof STableInputValue) {
            table = (STableInputValue) kept;
        } else {
            table = new STableInputValue();
            table.setControlId(input.getControlId());
        }
        table.getRows().add(row);
        table.setEmpty(false);
        formValue.addControlValue(table);
        view.setValue(table);
    }
}
