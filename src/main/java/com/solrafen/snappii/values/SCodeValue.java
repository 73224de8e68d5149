package com.solrafen.snappii.values;

/**
 * A scanned QR or bar code: its text, and the image of the code as the path.
 */
public class SCodeValue extends SFileValue {
    private boolean qrCode;

    public boolean isQrCode() {
        return qrCode;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }
}
