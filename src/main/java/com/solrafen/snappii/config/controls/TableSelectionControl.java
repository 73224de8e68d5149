package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A table of data source rows from which the user picks, among the rows that its server filter
 * picks with the form's values; the mappings say which columns fill which inputs.
 */
public class TableSelectionControl extends ControlImpl implements ServerFilteredControl {
    @SerializedName("dataSourceId")
    private int dataSourceId;
    @SerializedName("serverFilter")
    private ServerSearchConditions serverFilter = new ServerSearchConditions();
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

    public int getDataSourceId() {
        return dataSourceId;
    }

    public ServerSearchConditions getServerFilter() {
        return serverFilter;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String filterKey) {
        serverFilter.setFilterValues(values, filterKey);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String filterKey) {
        return serverFilter.getFilterValues(filterKey);
    }

    @Override
    public List<String> getFilterVariables() {
        return serverFilter.getVariables();
    }

    @Override
    public boolean isFilterReady(String filterKey) {
        return serverFilter.isFilterReady(filterKey);
    }

    @Override
    public void clearFilterValues() {
        serverFilter.clearFilterValues();
    }
}
