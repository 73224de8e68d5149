package com.solrafen.snappii.values;

import android.text.TextUtils;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The choices picked in a list.
 */
public class SListValue extends SValue {
    private List<String> data = new ArrayList<>();
    /**
     * The data source rows picked, for a list whose choices are rows; null otherwise.
     */
    private Set<DatasourceItem> dataSourceItems;

    public List<String> getData() {
        return data;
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
        copy.data = new ArrayList<>(data);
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
