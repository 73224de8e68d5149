package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.FieldId;

/**
 * A button that opens a PDF: the one at its url, or, on a row's form, the one whose address the
 * row's field holds.
 */
public class PDFButton extends SnappiiButton {
    @SerializedName("url")
    private String url;
    @SerializedName("fieldId")
    private FieldId fieldId = new FieldId(FieldId.DONT_USE);

    public String getUrl() {
        return url;
    }

    /**
     * The row's field that holds the PDF's address; DONT_USE for the button's own url.
     */
    public FieldId getFieldId() {
        return fieldId;
    }
}
