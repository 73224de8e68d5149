/*
 * Adds to a file value a second path, for the document's preview image, which Gson writes as
 * previewPath.
 */
package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

/**
 * A document file and an image of its first page.
 */
public class SDocumentValue extends SFileValue {
    @SerializedName("previewPath")
    private String previewPath;

    public static SDocumentValue createEmpty() {
        return new SDocumentValue();
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    @Override
    public SDocumentValue clone(String controlId) {
        // The field copy keeps both paths; only the control id changes.
        return (SDocumentValue) super.clone(controlId);
    }
}
