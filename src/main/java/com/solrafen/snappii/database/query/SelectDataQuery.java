package com.solrafen.snappii.database.query;

/**
 * Which rows of a data source to read.
 */
public class SelectDataQuery {
    private int dataSourceId;
    private int pageSize = 20;

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
