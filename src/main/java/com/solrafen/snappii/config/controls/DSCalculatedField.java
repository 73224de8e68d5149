package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

/**
 * A calculated field whose value the server computes over a data source's rows: COUNT of the
 * rows, or SUM, AVG, MIN or MAX of a field, of the rows that its filter picks with the form's
 * values.
 */
public class DSCalculatedField extends CalculatedField implements ServerFilteredControl {
    @SerializedName("dataSourceId")
    private int dataSourceId;
    @SerializedName("aggregateFunction")
    private String aggregateFunction = "COUNT";
    @SerializedName("aggregateFieldId")
    private String aggregateFieldId;
    @SerializedName("serverFilter")
    private ServerSearchConditions serverFilter = new ServerSearchConditions();

    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * The name that the result goes under: the field's id, so that a formula reads it as
     * {@code <Name.field>}; "count" for a count of rows.
     */
    public String getResultName() {
        return aggregateFieldId != null ? aggregateFieldId : "count";
    }

    /**
     * What the server is to compute.
     */
    public Aggregates getAggregates() {
        return new Aggregates().add(getResultName(), new AggregateFunction(aggregateFunction, aggregateFieldId));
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
