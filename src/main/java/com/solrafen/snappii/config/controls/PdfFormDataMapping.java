package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a field of a PDF form with the data source field it fills, and with more data source
 * fields that get the same value.
 */
public class PdfFormDataMapping extends DataMapping {
    @SerializedName("dontUse")
    private boolean dontUse;
    @SerializedName("subFields")
    private List<SubField> subFields = new ArrayList<>();

    public boolean dontUse() {
        return dontUse;
    }

    public List<SubField> getSubFields() {
        return subFields;
    }

    public static class SubField {
        @SerializedName("dsField")
        private String dsField;

        public String getDsField() {
            return dsField;
        }
    }
}
