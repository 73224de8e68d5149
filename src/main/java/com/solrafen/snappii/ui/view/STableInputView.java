package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.TableInputAddClick;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A table input or table selection on a form: its title, then each row that the user entered or
 * picked, its cells' values side by side. A tap on it adds a row, or picks the rows; a tap on a
 * table input's row edits the row.
 */
public class STableInputView extends LinearLayout implements SView<STableValueBase>, SClickable, View.OnClickListener, Refreshable {
    private final Control control;
    private final TextView title;
    private final LinearLayout rows;
    private STableValueBase value;
    private SnappiiFrame frame;
    private SButtonListener buttonListener;
    private SViewListener viewListener = SViewListener.DUMMY;

    public STableInputView(Context context, Control control) {
        super(context);
        this.control = control;
        setOrientation(VERTICAL);
        title = new TextView(context);
        title.setText(control.getTitle());
        title.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        addView(title);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
        setOnClickListener(this);
    }

    @Override
    public STableValueBase getValue() {
        return value;
    }

    /**
     * Shows the value's rows, and tells the listener of the change.
     */
    @Override
    public void setValue(STableValueBase value) {
        this.value = value;
        rows.removeAllViews();
        if (value != null) {
            for (SFormValue row : value.getRows()) {
                TextView rowView = new TextView(getContext());
                rowView.setText(rowText(row));
                rowView.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
                if (control instanceof TableInput) {
                    rowView.setOnClickListener(new RowClick(row));
                }
                rows.addView(rowView);
            }
        }
        if (viewListener.wantReceive()) {
            viewListener.onValueChanged(this);
        }
    }

    /**
     * A tap on a table input's row opens the row to edit.
     */
    private class RowClick implements OnClickListener {
        private final SFormValue row;

        RowClick(SFormValue row) {
            this.row = row;
        }

        @Override
        public void onClick(View view) {
            if (isEnabled()) {
                new TableInputAddClick((TableInput) control, null, row).execute();
            }
        }
    }

    private String rowText(SFormValue row) {
        List<String> cells = new ArrayList<>();
        for (SValue cell : row.getValues()) {
            cells.add(cell.getTextValue() != null ? cell.getTextValue() : "");
        }
        return android.text.TextUtils.join(" | ", cells);
    }

    @Override
    public String getControlId() {
        return control.getControlId();
    }

    @Override
    public void setControlId(String controlId) {
        // the control gives the id
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean isVisible) {
        setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        viewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        buttonListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (buttonListener != null && isEnabled()) {
            buttonListener.onSButtonClick(this);
        }
    }

    /**
     * A table selection's filter values changed: its rows are loaded on the next tap, and the
     * picked ones stay.
     */
    @Override
    public void refresh() {
    }
}
