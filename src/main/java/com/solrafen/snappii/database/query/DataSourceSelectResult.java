package com.solrafen.snappii.database.query;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows that a select read: one page of them, how many match in all, and the aggregates as a
 * row of their own (null when none were asked for).
 */
public class DataSourceSelectResult extends DataSourceOperationResult {
    private List<DatasourceItem> items = new ArrayList<>();
    private int total;
    private DatasourceItem aggregates;

    public List<DatasourceItem> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public DatasourceItem getAggregates() {
        return aggregates;
    }

    public void setAggregates(DatasourceItem aggregates) {
        this.aggregates = aggregates;
    }
}
