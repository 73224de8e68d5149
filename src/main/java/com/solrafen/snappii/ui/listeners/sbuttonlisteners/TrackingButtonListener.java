/*
 * Starts tracking the device from a tracking button. If a session already runs it only says so;
 * otherwise it asks for fine location through the permission dispatcher, and on a granted report
 * it starts the shared TrackingSession and marks the button's view active. A permission missing
 * from the manifest gives an error message, and a denial that the system still lets the app
 * explain brings up a dialog that leads to the settings. The context is cast both to the
 * dispatcher activity and to Activity, so it must be both.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.snappii.project_database.R;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.service.geotracking.TrackingSession;
import com.solrafen.snappii.ui.view.STrackingButtonViewContract;
import com.solrafen.snappii.utils.Utils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * Starts tracking the device once the location permission is granted; the button's view shows
 * that tracking runs. The context must be an RxPermissionDispatcherActivity.
 */
public class TrackingButtonListener implements Executor {

    private final Context context;
    /**
     * Only this button's view is marked active, whereas the stop listener turns off every tracking
     * button on the form.
     */
    private final STrackingButtonViewContract view;

    /**
     * The tracking takes nothing of the form or the button's config.
     */
    public TrackingButtonListener(Context context, View parentView, STrackingButtonViewContract view, TrackingButton button) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void execute() {
        // Checked before the permission request, so a running session is not started a second
        // time.
        if (TrackingSession.get().isTracking()) {
            Toast.makeText(context, Utils.getLocalString("trackingAlreadyStarted", "Tracking is already on"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The cast throws ClassCastException when the context is not a dispatcher activity.
        RxPermissionDispatcher rpd = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
        rpd.requestReport(android.Manifest.permission.ACCESS_FINE_LOCATION).subscribe(new Action1<PermissionsReport>() {
            @Override
            public void call(PermissionsReport report) {
                // The manifest check comes first, since a permission not declared there cannot be
                // granted at all.
                if (!report.isAllPermissionsContainsInManifest()) {
                    Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                } else if (report.isAllPermissionsGranted()) {
                    // The session starts before the view is marked, so the view shows tracking
                    // only once a start was asked for.
                    TrackingSession.get().start(context);
                    view.setTrackingActive(true);
                    Toast.makeText(context, Utils.getLocalString("trackingStarted", "Tracking started"), Toast.LENGTH_SHORT).show();
                } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Reached on a denial with rationale; a denial without one shows nothing and
                    // tracking stays off.
                    PermissionDialog.Builder.withContext(context)
                            .setMessage("Location permission is needed to track the device")
                            .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                            .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                            .build()
                            .showExplanation();
                }
            }
        });
    }
}
