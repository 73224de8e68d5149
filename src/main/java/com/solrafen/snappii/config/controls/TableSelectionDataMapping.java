package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * Pairs a column of a table selection (a data source field) with the form input it fills; only
 * submitted mappings are sent with the form.
 */
public class TableSelectionDataMapping {
    @SerializedName("fieldId")
    private String fieldId;
    @SerializedName("inputFieldId")
    private String inputFieldId;
    @SerializedName("submit")
    private boolean submit;
    @SerializedName("submitFieldId")
    private String submitFieldId;

    public TableSelectionDataMapping() {
    }

    public TableSelectionDataMapping(String fieldId, String inputFieldId, boolean submit) {
        this.fieldId = fieldId;
        this.inputFieldId = inputFieldId;
        this.submit = submit;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getInputFieldId() {
        return inputFieldId;
    }

    /**
     * The field of the submitted row that the input's value goes to; the column's own field unless
     * the mapping names another.
     */
    public String getSubmitFieldId() {
        return submitFieldId != null ? submitFieldId : fieldId;
    }

    public boolean isSubmit() {
        return submit;
    }
}
