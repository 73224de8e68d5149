package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * Pairs a data source field with the form input it fills.
 */
public class DataMapping {
    @SerializedName("fieldId")
    private String fieldId;
    @SerializedName("inputFieldId")
    private String inputFieldId;

    public String getFieldId() {
        return fieldId;
    }

    public String getInputFieldId() {
        return inputFieldId;
    }
}
