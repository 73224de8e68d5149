package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * An input of rows: its controls are the columns, each row is entered on its own add/edit form,
 * and each row is written as a row of the child data source that "dataSourceId" names, linked to
 * the form's row.
 */
public abstract class AbstractTableInput extends AbstractListInput {
    @SerializedName("dataSourceId")
    private int dataSourceId;

    public int getDataSourceId() {
        return dataSourceId;
    }
}
