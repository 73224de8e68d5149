package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one form, or of one row of a table, by control.
 */
public class SFormValue extends SValue {
    @SerializedName("values")
    private List<SValue> values = new ArrayList<>();

    public List<SValue> getValues() {
        return values;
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
