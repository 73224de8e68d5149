package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.TableSelectionDataMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * What a table selection holds: either the rows that the user picked, or, with a condition, the
 * where clause (a JSON array of where items) that picks them on the server. The fields say which
 * columns fill which inputs of the form.
 */
public class STableSelectionValue extends STableValueBase {
    private List<TableSelectionDataMapping> fields = new ArrayList<>();
    private boolean condition;
    private String whereClouse;

    public List<TableSelectionDataMapping> getFields() {
        return fields;
    }

    @Override
    public STableSelectionValue clone(String controlId) {
        STableSelectionValue copy = (STableSelectionValue) super.clone(controlId);
        copy.fields = new ArrayList<>(fields);
        return copy;
    }

    public boolean hasCondition() {
        return condition;
    }

    public String getWhereClouse() {
        return whereClouse;
    }
}
