/*
 * Carries one update: the id of the data source, a map of new values and the where items that
 * choose the rows, each filled through its setter.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.WhereItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * New values for the rows of a data source that the where items match.
 */
public class UpdateDataQuery {
    private int dataSourceId;
    private Map<String, String> newValues;
    /**
     * Starts as an empty list, so a query whose where items are never set hands back an empty list
     * instead of null.
     */
    private List<WhereItem> whereItems = new ArrayList<>();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public void setNewValues(Map<String, String> newValues) {
        this.newValues = newValues;
    }

    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    public void setWhereItems(List<WhereItem> whereItems) {
        this.whereItems = whereItems;
    }
}
