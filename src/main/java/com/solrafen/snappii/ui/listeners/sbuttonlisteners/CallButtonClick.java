/*
 * Opens the phone dialer prefilled with a stored number, after first checking that the device has
 * telephony at all. A device without it gets an error dialog and no intent is launched.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.solrafen.snappii.utils.Utils;

import timber.log.Timber;

public class CallButtonClick implements Executor {

    private Context context;
    private String phoneNumber;

    public CallButtonClick(Context context, String phoneNumber) {
        this.context = context;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void execute() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio, so the dialog explains this and the
        // early return skips the dial intent.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
            alertDialog.setMessage(Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }
        // ACTION_DIAL only fills in the number in the dialer and does not place the call; a number
        // such as 12345 becomes the URI tel:12345.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        // Resolving first avoids the exception startActivity throws when no dialer app is
        // installed.
        if (callIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(callIntent);
        } else {
            Timber.e("No applications to make a call found on device");
            Toast.makeText(context, "No applications to make a call found on device", Toast.LENGTH_LONG).show();
        }
    }
}
