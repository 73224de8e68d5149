/*
 * Starts a code scanner for a code input control. A tap requests camera and vibrate permissions.
 * Once both are granted, it builds a scanner intent set for QR or barcode mode and the chosen
 * camera, then launches it for a result under a request code from ActivityResultBus. The context
 * must be an RxPermissionDispatcherActivity and an Activity, because both casts are unchecked.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.snappii.project_database.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;

import rx.Observable;
import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class CodeInputClickListener implements Executor {

    private final CodeInput codeInput;
    private final Context context;

    public CodeInputClickListener(Context context, CodeInput codeInput) {
        this.context = context;
        this.codeInput = codeInput;
    }

    @Override
    public void execute() {
        startScanner();
    }

    private void startScanner() {
        RxPermissionDispatcher rpd = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
        // The report covers both permissions; a permission missing from the manifest is shown as
        // an error instead of prompting the user.
        Observable<PermissionsReport> report = rpd.requestReport(android.Manifest.permission.CAMERA, android.Manifest.permission.VIBRATE);
        report.subscribe(new Action1<PermissionsReport>() {
            @Override
            public void call(PermissionsReport permissionsReport) {
                if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                    Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                } else if (permissionsReport.isAllPermissionsGranted()) {
                    startIntent();
                } else {
                    // Only the camera permission decides whether an explanation is shown; if the
                    // system advises against one, a denial ends here with no message.
                    boolean showRationale = RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.CAMERA);
                    if (showRationale) {
                        doShowRationale();
                    }
                }
            }
        });
    }

    private void startIntent() {
        ScannerIntentBuilder intentBuilder = new ScannerIntentBuilder(context);
        // The front camera is opt-in; otherwise the builder keeps its own default camera.
        if(codeInput.isUseFrontCamera()){
            intentBuilder.useFrontCamera();
        }

        // The two modes are exclusive: a control not marked as QR always scans in barcode mode.
        if(codeInput.isQRCode()) {
            intentBuilder.qrMode();
        } else {
            intentBuilder.barMode();
        }
        Intent cameraIntent = intentBuilder.build();
        // A null intent and a device with no matching scanner activity both end in the error
        // toast.
        if (cameraIntent != null && cameraIntent.resolveActivity(context.getPackageManager()) != null) {
            SBundle bundle = new SBundle(codeInput.getControlId());
            // The request code is generated for a bundle holding this control's id before the
            // scanner is launched with it.
            final int code = ActivityResultBus.getInstance().generateRequestCode(bundle);
            Activity activity = (Activity) context;
            activity.startActivityForResult(cameraIntent, code);
        } else {
            Timber.e("No scanners found on device");
            Toast.makeText(context, "No scanners found on device", Toast.LENGTH_SHORT).show();
        }
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }
}
