package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;

/**
 * The value of a calculated field that is computed over a data source's rows: the text shown, and
 * the row of results that it was read from (each result under its field's id).
 */
public class SCalculatedFieldValue extends SValue {
    private DatasourceItem datasourceItem;

    public SCalculatedFieldValue(String controlId) {
        setControlId(controlId);
    }

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }
}
