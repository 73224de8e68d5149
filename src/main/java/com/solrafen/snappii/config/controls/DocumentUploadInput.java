package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.FieldId;

/**
 * A document that the user uploads: where it is and an image of it go to two fields.
 */
public class DocumentUploadInput extends ControlImpl {
    /**
     * The documents that the input takes: PDF files only, or any file.
     */
    public enum DocumentType {
        ANY, PDF
    }

    @SerializedName("documentType")
    private DocumentType documentType = DocumentType.ANY;
    @SerializedName("imageScaleType")
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_CENTER;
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

    public DocumentType getDocumentType() {
        return documentType;
    }

    /**
     * How the image of the document fits the input.
     */
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }
}
