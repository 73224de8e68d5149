package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.FieldId;

/**
 * A document that the user uploads: where it is and an image of it go to two fields.
 */
public class DocumentUploadInput extends ControlImpl {
    @SerializedName("urlFieldId")
    private FieldId urlFieldId = new FieldId();
    @SerializedName("imageFieldId")
    private FieldId imageFieldId = new FieldId();

    public FieldId getUrlFieldId() {
        return urlFieldId;
    }

    public FieldId getImageFieldId() {
        return imageFieldId;
    }
}
