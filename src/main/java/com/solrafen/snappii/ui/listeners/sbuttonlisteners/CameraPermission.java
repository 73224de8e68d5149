package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.snappii.project_database.R;
import com.solrafen.snappii.utils.Utils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * Asks for the camera permission before an action that uses the camera. The context must be an
 * RxPermissionDispatcherActivity.
 */
final class CameraPermission {

    private CameraPermission() {
    }

    /**
     * Runs the action once the permission is granted; when it is refused, explains why it is
     * needed, with the message, if Android says an explanation is due.
     */
    static void whenGranted(final Context context, final String message, final Runnable action) {
        RxPermissionDispatcher rpd = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
        rpd.requestReport(android.Manifest.permission.CAMERA).subscribe(new Action1<PermissionsReport>() {
            @Override
            public void call(PermissionsReport report) {
                if (!report.isAllPermissionsContainsInManifest()) {
                    Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                } else if (report.isAllPermissionsGranted()) {
                    action.run();
                } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.CAMERA)) {
                    PermissionDialog.Builder.withContext(context)
                            .setMessage(message)
                            .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                            .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                            .build()
                            .showExplanation();
                }
            }
        });
    }
}
