package com.solrafen.snappii.database;

import com.solrafen.snappii.values.SValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A row of a data source: its values typed by field, the text of every field as read (system
 * fields too), and the system fields themselves.
 */
public class DatasourceItem {
    private int dataSourceId;
    private final Map<String, SValue> values = new HashMap<>();
    private final Map<String, String> rawValues = new HashMap<>();
    private String snappiiUserId;
    private String snappiiPrimaryKey;
    private Date snappiiLastUpdate;
    private boolean snappiiIsDeleted;

    public int getDataSourceId() {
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
}
