package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.FormAction;

import java.util.Map;

/**
 * A PDF form that the user fills; submitting it writes its fields to a data source.
 */
public class PdfFormControl extends ControlImpl {
    @SerializedName("pdfFormDataMappings")
    private Map<String, PdfFormDataMapping> pdfFormDataMappings;
    @SerializedName("dataSourceAction")
    private FormAction dataSourceAction;

    public Map<String, PdfFormDataMapping> getPdfFormDataMappings() {
        return pdfFormDataMappings;
    }

    public FormAction getDataSourceAction() {
        return dataSourceAction;
    }
}
