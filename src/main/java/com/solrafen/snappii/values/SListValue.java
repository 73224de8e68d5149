package com.solrafen.snappii.values;

import android.text.TextUtils;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The choices picked in a list.
 */
public class SListValue extends SValue {
    /**
     * The picked choices' labels, in the order picked.
     */
    private Set<String> data = new LinkedHashSet<>();
    /**
     * The data source rows picked, for a list whose choices are rows; null otherwise.
     */
    private Set<DatasourceItem> dataSourceItems;

    public Set<String> getData() {
        return data;
    }

    /**
     * Keeps a copy of the labels, so that later changes to the given set don't reach the value.
     */
    public void setData(Set<String> data) {
        this.data = new LinkedHashSet<>(data);
    }

    public Set<DatasourceItem> getDataSourceItems() {
        return dataSourceItems;
    }

    public void setDataSourceItems(Set<DatasourceItem> dataSourceItems) {
        this.dataSourceItems = dataSourceItems;
    }

    @Override
    public SListValue clone(String controlId) {
        SListValue copy = (SListValue) super.clone(controlId);
        copy.data = new LinkedHashSet<>(data);
        copy.dataSourceItems = dataSourceItems != null ? new LinkedHashSet<>(dataSourceItems) : null;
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
