package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A control that shows the rows of a data source.
 */
public class AdvancedControl extends Control {
    @SerializedName("dataSourceId")
    private int dataSourceId;
    @SerializedName("detailViewControlId")
    private String detailViewControlId;

    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * The form that shows one of the rows.
     */
    public String getDetailViewControlId() {
        return detailViewControlId;
    }
}
