/*
 * Gson fills the data source id and the detail view form id from the config's JSON keys. The
 * getters only return them: 0 and null when a key is absent.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * An advanced control as the config gives it.
 */
public class AdvancedControlImpl extends ControlImpl implements AdvancedControl {
    @SerializedName("dataSourceId")
    private int dataSourceId;
    @SerializedName("detailViewControlId")
    private String detailViewControlId;

    @Override
    public int getDataSourceId() {
        return dataSourceId;
    }

    @Override
    public String getDetailViewControlId() {
        return detailViewControlId;
    }
}
