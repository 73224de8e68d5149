package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of data source rows from which the user picks; the mappings say which columns fill
 * which inputs.
 */
public class TableSelectionControl extends ControlImpl {
    @SerializedName("fields")
    private List<TableSelectionDataMapping> fields = new ArrayList<>();
    @SerializedName("submitDataSourceId")
    private int submitDataSourceId;

    /**
     * Whether the control is a table selection, or shows one in its place.
     */
    public static boolean isTableSelectionControl(Control control) {
        return control instanceof TableSelectionControl
                || control != null && control.getWrappedControl() instanceof TableSelectionControl;
    }

    public List<TableSelectionDataMapping> getFields() {
        return fields;
    }

    /**
     * The child data source that the form's submit writes the selected rows to.
     */
    public int getSubmitDataSourceId() {
        return submitDataSourceId;
    }
}
