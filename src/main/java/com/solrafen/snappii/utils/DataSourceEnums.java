package com.solrafen.snappii.utils;

/**
 * The kinds that a form's writes to its data source come in.
 */
public final class DataSourceEnums {
    private DataSourceEnums() {
    }

    /**
     * What a form's submit does to its data source: ADD writes a new row, UPDATE changes the row
     * that the form shows.
     */
    public enum SubmissionType {
        ADD,
        UPDATE
    }
}
