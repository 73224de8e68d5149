package com.solrafen.snappii.database.query;

/**
 * The primary key of the row that was added or updated.
 */
public class DataSourceAddResult extends DataSourceOperationResult {
    private String primaryKey;

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }
}
