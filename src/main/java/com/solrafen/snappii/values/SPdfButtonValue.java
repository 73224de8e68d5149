package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

/**
 * A PDF button's value: its title and image, and the address of the PDF that it opens.
 */
public class SPdfButtonValue extends SImageValue {
    @SerializedName("pdfUrl")
    private String pdfUrl;

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }
}
