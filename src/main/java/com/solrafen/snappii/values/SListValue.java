package com.solrafen.snappii.values;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices picked in a list.
 */
public class SListValue extends SValue {
    private List<String> data = new ArrayList<>();

    public List<String> getData() {
        return data;
    }

    @Override
    public SListValue clone(String controlId) {
        SListValue copy = (SListValue) super.clone(controlId);
        copy.data = new ArrayList<>(data);
        return copy;
    }

    /**
     * The choices joined with commas, as a data source keeps them.
     */
    @Override
    public String toString() {
        return TextUtils.join(",", data);
    }
}
