/*
 * Gates a reminders form-button action behind runtime permissions. It requests the boot-completed
 * and wake-lock permissions through an Rx permission dispatcher and runs the inherited
 * SFormButtonClick behaviour only when the result is granted; otherwise it shows a toast.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import com.snappii.project_database.R;
import com.solrafen.snappii.values.SFormValue;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class RemindersClickListener extends SFormButtonClick {

    private final Context context;

    public RemindersClickListener(Context context, String controlId, SFormValue formValue) {
        super(controlId, formValue);
        this.context = context;
    }

    @Override
    public void execute() {
        // The context must be an RxPermissionDispatcherActivity, or this cast throws
        // ClassCastException.
        RxPermissionDispatcher permissionDispatcher = new RxPermissionDispatcher(((RxPermissionDispatcherActivity) context));
        permissionDispatcher.request(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isGranted) {
                        if (!isGranted) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            // Calls the parent class's execute rather than this override, so the
                            // permission request is not repeated.
                            RemindersClickListener.super.execute();
                        }
                    }
                });
    }
}
