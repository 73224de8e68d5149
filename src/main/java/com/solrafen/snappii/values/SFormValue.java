package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one form, or of one row of a table, by control.
 */
public class SFormValue extends SValue {
    @SerializedName("values")
    private List<SValue> values = new ArrayList<>();
    private DatasourceItem datasourceItem;
    private int mode = 1;
    /**
     * Not written with the values: the row of a table has the form that holds the table as its
     * parent.
     */
    private transient SFormValue parentValue;
    /**
     * Not written with the values: the table's row that these values, a copy of it, replace when
     * they are saved.
     */
    private transient SFormValue editedRow;
    private String key;
    private String parentControlId;

    public SFormValue() {
    }

    /**
     * The values of the form whose control id is given; none yet.
     */
    public SFormValue(String controlId) {
        setControlId(controlId);
    }

    public List<SValue> getValues() {
        return values;
    }

    public SValue getValueByControlId(String controlId) {
        return getValueByControlId(controlId, false);
    }

    /**
     * The value of a control of this form; with nested, also of a control inside one of its values
     * that holds a form's or a row's values. Null when there is none.
     */
    public SValue getValueByControlId(String controlId, boolean nested) {
        for (SValue value : values) {
            if (value != null && controlId.equals(value.getControlId())) {
                return value;
            }
        }
        if (nested) {
            for (SValue value : values) {
                if (value instanceof SFormValue) {
                    SValue found = ((SFormValue) value).getValueByControlId(controlId, true);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Puts the value in place of the one that its control has, or adds it.
     */
    public void addControlValue(SValue value) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) != null && value.getControlId() != null && value.getControlId().equals(values.get(i).getControlId())) {
                values.set(i, value);
                return;
            }
        }
        values.add(value);
    }

    public void addControlValues(List<SValue> controlValues) {
        for (SValue value : controlValues) {
            addControlValue(value);
        }
    }

    /**
     * The data source row that the form shows and its submit updates; null for a new one.
     */
    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    /**
     * 1 for a form that is filled anew, 2 for one that edits its row.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The key that the form's remembered inputs are kept under: the one set, else its form's id.
     */
    public String getKey() {
        return key != null ? key : getControlId();
    }

    /**
     * Keeps the values under the key of the window that they belong to; null for the form's id.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The control (a list) whose row the values belong to.
     */
    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    /**
     * The values of the form that this one was opened from; null for a tab's form.
     */
    public SFormValue getParentValue() {
        return parentValue;
    }

    public void setParentValue(SFormValue parentValue) {
        this.parentValue = parentValue;
    }

    /**
     * The table's row that these values edit as a copy; null for a new row.
     */
    public SFormValue getEditedRow() {
        return editedRow;
    }

    public void setEditedRow(SFormValue editedRow) {
        this.editedRow = editedRow;
    }

    /**
     * A copy whose values are copies too.
     */
    @Override
    public SFormValue clone(String controlId) {
        SFormValue copy = (SFormValue) super.clone(controlId);
        copy.values = new ArrayList<>();
        for (SValue value : values) {
            copy.values.add(value != null ? value.clone(value.getControlId()) : null);
        }
        return copy;
    }
}
