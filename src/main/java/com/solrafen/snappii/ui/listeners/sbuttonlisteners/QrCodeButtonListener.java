package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.ui.view.SBundle;

import timber.log.Timber;

/**
 * Starts the device's scanner for a QR code once the camera permission is granted; the scanned
 * code comes back to the button's view as the result of its request. The context must be an
 * RxPermissionDispatcherActivity.
 */
public class QrCodeButtonListener implements Executor {

    private final Context context;
    private final QRCodeButton button;

    public QrCodeButtonListener(Context context, QRCodeButton button) {
        this.context = context;
        this.button = button;
    }

    @Override
    public void execute() {
        CameraPermission.whenGranted(context, "Camera permission is needed to use the scanner", new Runnable() {
            @Override
            public void run() {
                startScanner();
            }
        });
    }

    private void startScanner() {
        Intent scanIntent = new ScannerIntentBuilder(context).qrMode().build();
        int code = ActivityResultBus.getInstance().generateRequestCode(new SBundle(button.getControlId()));
        try {
            ((Activity) context).startActivityForResult(scanIntent, code);
        } catch (ActivityNotFoundException e) {
            Timber.e("No scanners found on device");
            Toast.makeText(context, "No scanners found on device", Toast.LENGTH_SHORT).show();
        }
    }
}
