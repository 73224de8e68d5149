package com.solrafen.snappii.values;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of a control that holds rows, each row the values of one form.
 */
public abstract class STableValueBase extends SValue {
    private List<SFormValue> rows = new ArrayList<>();

    public List<SFormValue> getRows() {
        return rows;
    }

    /**
     * A copy whose rows are copies too.
     */
    @Override
    public STableValueBase clone(String controlId) {
        STableValueBase copy = (STableValueBase) super.clone(controlId);
        copy.rows = new ArrayList<>();
        for (SFormValue row : rows) {
            copy.rows.add(row.clone(row.getControlId()));
        }
        return copy;
    }
}
