package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.SBundle;

import timber.log.Timber;

/**
 * Picks an image from the device's gallery; the control's view gets the result of the request,
 * the image's URI, with "activityResultDocumentType" "ChooseFromLibrary" in the bundle. The
 * context must be an Activity.
 */
public class ChooseFromLibraryListener implements Executor {

    private final Context context;
    private final Control control;

    public ChooseFromLibraryListener(Context context, Control control) {
        this.context = context;
        this.control = control;
    }

    @Override
    public void execute() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);

        SBundle bundle = new SBundle(control.getControlId());
        bundle.getBundle().putString("activityResultDocumentType", "ChooseFromLibrary");
        int code = ActivityResultBus.getInstance().generateRequestCode(bundle);
        try {
            ((Activity) context).startActivityForResult(pickIntent, code);
        } catch (ActivityNotFoundException e) {
            Timber.e("No gallery applications found on device");
            Toast.makeText(context, "No gallery applications found on device", Toast.LENGTH_LONG).show();
        }
    }
}
