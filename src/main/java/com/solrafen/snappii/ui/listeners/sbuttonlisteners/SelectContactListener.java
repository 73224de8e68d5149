package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.view.SBundle;

import timber.log.Timber;

/**
 * Opens the device's contacts to pick a contact with a phone number; the picked contact comes
 * back to the control's view as the result of its request. The context must be an Activity.
 */
public class SelectContactListener implements Executor {

    private Context context;
    private String controlId;

    public SelectContactListener(Context context, String controlId) {
        this.context = context;
        this.controlId = controlId;
    }

    @Override
    public void execute() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // The request code is bound to the control id, so the picked contact reaches this control.
        int code = ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId));
        try {
            ((Activity) context).startActivityForResult(pickIntent, code);
        } catch (ActivityNotFoundException e) {
            Timber.e("No contacts applications found on device");
            Toast.makeText(context, "No contacts applications found on device", Toast.LENGTH_LONG).show();
        }
    }
}
