package com.solrafen.snappii.scanner;

import android.content.Context;
import android.content.Intent;

/**
 * The intent that asks the device's barcode scanner app for a code; the scanner answers with the
 * code's text in "SCAN_RESULT" and its format in "SCAN_RESULT_FORMAT".
 */
public class ScannerIntentBuilder {
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    private final Context context;
    private boolean frontCamera;
    private String mode = "QR_CODE_MODE";

    public ScannerIntentBuilder(Context context) {
        this.context = context;
    }

    public ScannerIntentBuilder useFrontCamera() {
        frontCamera = true;
        return this;
    }

    public ScannerIntentBuilder qrMode() {
        mode = "QR_CODE_MODE";
        return this;
    }

    public ScannerIntentBuilder barMode() {
        mode = "ONE_D_MODE";
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra("SCAN_MODE", mode);
        if (frontCamera) {
            intent.putExtra("SCAN_CAMERA_ID", 1);
        }
        return intent;
    }
}
