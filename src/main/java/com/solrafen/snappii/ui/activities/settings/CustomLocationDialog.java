package com.solrafen.snappii.ui.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Asks for a place as typed text: coordinates ("latitude,longitude") or an address that the
 * device's geocoder finds.
 */
public class CustomLocationDialog {
    public interface CustomLocationDialogListener {
        void onCustomLocationDialogAddressSelected(Address fromLocationName);
    }

    private final Context context;
    private CustomLocationDialogListener listener;

    public CustomLocationDialog(Context context) {
        this.context = context;
    }

    public void setListener(CustomLocationDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        final EditText input = new EditText(context);
        input.setHint(Utils.getLocalString("enterLocationHint", "Coordinates or address"));
        new AlertDialog.Builder(context)
                .setTitle(Utils.getLocalString("chooseLocationTitle", "Choose location"))
                .setView(input)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Address address = find(input.getText().toString().trim());
                        if (address == null) {
                            Toast.makeText(context, Utils.getLocalString("locationNotFound", "Location not found"), Toast.LENGTH_LONG).show();
                        } else if (listener != null) {
                            listener.onCustomLocationDialogAddressSelected(address);
                        }
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    private Address find(String text) {
        String[] parts = text.split(",");
        try {
            if (parts.length == 2) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(Double.parseDouble(parts[0].trim()));
                address.setLongitude(Double.parseDouble(parts[1].trim()));
                return address;
            }
        } catch (NumberFormatException e) {
            // not coordinates: an address
        }
        try {
            List<Address> found = new Geocoder(context).getFromLocationName(text, 1);
            return found != null && !found.isEmpty() ? found.get(0) : null;
        } catch (IOException | IllegalArgumentException e) {
            Timber.e(e);
            return null;
        }
    }
}
