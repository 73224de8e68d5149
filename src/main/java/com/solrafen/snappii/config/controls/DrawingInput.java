package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A drawing that the user makes; its image goes to the field that "fieldId" names. With a PDF
 * frame, the drawing is made on a transparent page over the frame.
 */
public class DrawingInput extends FieldControl {
    @SerializedName("pdfFrame")
    private String pdfFrame;

    /**
     * Where the PDF frame is; null for none.
     */
    public String getPdfFrame() {
        return pdfFrame;
    }
}
