package com.solrafen.snappii.database.query;

/**
 * The rows that a select read, or why it failed.
 */
public class DataSourceSelectResult {
    private boolean success;
    private int total;

    public boolean isSuccess() {
        return success;
    }

    public int getTotal() {
        return total;
    }
}
