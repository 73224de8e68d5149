package com.solrafen.snappii.utils;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;

/**
 * A value computed over a query's rows: COUNT of the rows, or SUM, AVG, MIN or MAX of a field.
 */
public class AggregateFunction {
    @SerializedName("function")
    private String function;
    @SerializedName("field")
    private String field;

    public AggregateFunction() {
    }

    public AggregateFunction(String function, String field) {
        this.function = function;
        this.field = field;
    }

    public String getFunction() {
        return function;
    }

    public String getField() {
        return field;
    }

    /**
     * The type of the result: numeric for COUNT, SUM and AVG; the field's own for MIN and MAX;
     * null when the data source hasn't the field.
     */
    public String getFieldType(DataSource dataSource) {
        if ("COUNT".equals(function) || "SUM".equals(function) || "AVG".equals(function)) {
            return "numeric";
        }
        DataField dataField = dataSource.getFieldById(field);
        return dataField != null ? dataField.getFieldType() : null;
    }
}
