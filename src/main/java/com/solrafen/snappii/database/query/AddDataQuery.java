package com.solrafen.snappii.database.query;

import java.util.Map;

/**
 * A row to add to a data source, its values by field.
 */
public class AddDataQuery {
    private int dataSourceId;
    private Map<String, String> values;

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }
}
