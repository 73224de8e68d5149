/*
 * The count of rows that a remove took out, beside the success and error it inherits.
 */
package com.solrafen.snappii.database.query;

/**
 * How many rows were removed.
 */
public class DataSourceRemoveResult extends DataSourceOperationResult {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
