package com.solrafen.snappii.database;

import com.solrafen.snappii.values.SValue;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A row of a data source: its values typed by field, the text of every field as read (system
 * fields too), and the system fields themselves.
 */
public class DatasourceItem implements Serializable {
    /**
     * Null for a row of no data source.
     */
    private Integer dataSourceId;
    private final Map<String, SValue> values = new HashMap<>();
    private final Map<String, String> rawValues = new HashMap<>();
    private String snappiiUserId;
    private String snappiiPrimaryKey;
    private Date snappiiLastUpdate;
    private boolean snappiiIsDeleted;
    private DatasourceItem parentItem;

    /**
     * A row not yet written: no data source, no values.
     */
    public static DatasourceItem createEmpty() {
        return new DatasourceItem();
    }

    /**
     * A row not yet written of the data source, under the parent row.
     */
    public static DatasourceItem createEmptyChild(DatasourceItem parent, int dataSourceId) {
        DatasourceItem item = new DatasourceItem();
        item.dataSourceId = dataSourceId;
        item.parentItem = parent;
        return item;
    }

    /**
     * Whether the row has no values: one not yet written.
     */
    public boolean isEmpty() {
        return rawValues.isEmpty() && values.isEmpty();
    }

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Map<String, SValue> getValues() {
        return values;
    }

    public Map<String, String> getRawValues() {
        return rawValues;
    }

    public void setSnappiiUserId(String snappiiUserId) {
        this.snappiiUserId = snappiiUserId;
    }

    public String getPrimaryKey() {
        return snappiiPrimaryKey;
    }

    public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
    }

    public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
        this.snappiiLastUpdate = snappiiLastUpdate;
    }

    public boolean isSnappiiIsDeleted() {
        return snappiiIsDeleted;
    }

    public void setSnappiiIsDeleted(boolean snappiiIsDeleted) {
        this.snappiiIsDeleted = snappiiIsDeleted;
    }

    /**
     * The row of the parent data source that this row belongs to; null for a row of its own.
     */
    public DatasourceItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DatasourceItem parentItem) {
        this.parentItem = parentItem;
    }

    /**
     * A copy whose values are copies too.
     */
    public DatasourceItem copy() {
        DatasourceItem copy = new DatasourceItem();
        copy.dataSourceId = dataSourceId;
        for (Map.Entry<String, SValue> value : values.entrySet()) {
            copy.values.put(value.getKey(), value.getValue() != null ? value.getValue().clone(value.getValue().getControlId()) : null);
        }
        copy.rawValues.putAll(rawValues);
        copy.snappiiUserId = snappiiUserId;
        copy.snappiiPrimaryKey = snappiiPrimaryKey;
        copy.snappiiLastUpdate = snappiiLastUpdate;
        copy.snappiiIsDeleted = snappiiIsDeleted;
        copy.parentItem = parentItem;
        return copy;
    }

    /**
     * Whether the item is a stored row: it has a primary key.
     */
    public static boolean isItemValid(DatasourceItem item) {
        return item != null && item.snappiiPrimaryKey != null && !item.snappiiPrimaryKey.isEmpty();
    }
}
