package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.FieldId;

/**
 * A QR or bar code that the user scans: the code's image and its text go to two fields.
 */
public class CodeInput extends ControlImpl {
    @SerializedName("codeImageFieldId")
    private FieldId codeImageFieldId = new FieldId();
    @SerializedName("codeDataFieldId")
    private FieldId codeDataFieldId = new FieldId();
    @SerializedName("useFrontCamera")
    private boolean useFrontCamera;
    @SerializedName("qrCode")
    private boolean qrCode = true;

    public FieldId getCodeImageFieldId() {
        return codeImageFieldId;
    }

    public FieldId getCodeDataFieldId() {
        return codeDataFieldId;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    /**
     * Whether the code is a QR code; else a bar code.
     */
    public boolean isQRCode() {
        return qrCode;
    }
}
