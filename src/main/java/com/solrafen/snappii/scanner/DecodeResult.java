package com.solrafen.snappii.scanner;

/**
 * A code's text, and whether it is a QR code.
 */
public class DecodeResult {
    private final String codeData;
    private final boolean qrCode;

    public DecodeResult(String codeData, boolean qrCode) {
        this.codeData = codeData;
        this.qrCode = qrCode;
    }

    public String getCodeData() {
        return codeData;
    }

    public boolean isQrCode() {
        return qrCode;
    }
}
