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
