package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

/**
 * A document file and an image of its first page.
 */
public class SDocumentValue extends SFileValue {
    @SerializedName("previewPath")
    private String previewPath;

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }
}
