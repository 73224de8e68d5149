package com.solrafen.snappii.config;

import com.google.gson.annotations.SerializedName;

/**
 * What submitting a form does; a data source action writes the form's values to a data source.
 */
public class FormAction {
    @SerializedName("type")
    private String type;
    @SerializedName("dataSourceId")
    private int dataSourceId;

    public boolean isDataSourceAction() {
        return "dataSource".equals(type);
    }

    public boolean isEmailAction() {
        return "email".equals(type);
    }

    public int getDataSourceId() {
        return dataSourceId;
    }
}
