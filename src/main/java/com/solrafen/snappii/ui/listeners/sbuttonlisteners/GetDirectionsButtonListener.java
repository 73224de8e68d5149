package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Opens a map app with the way from the device's place to the button's destination: the form's
 * data source item's field when the button names one that the item has, else the button's own
 * address.
 */
public class GetDirectionsButtonListener implements Executor {

    private Context context;
    private SFormValue formValue;
    private GetDirectionsButton button;

    public GetDirectionsButtonListener(Context context, SFormValue formValue, GetDirectionsButton button) {
        this.context = context;
        this.formValue = formValue;
        this.button = button;
    }

    @Override
    public void execute() {
        String destination = button.getAddress();
        if (formValue != null && formValue.getDatasourceItem() != null) {
            SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), button.getAddressFieldId());
            // A location field gives its coordinates; any other field its text.
            if (value instanceof SLocationValue) {
                destination = value.toString();
            } else if (value != null && StringUtils.isNotBlank(value.getTextValue())) {
                destination = value.getTextValue();
            }
        }
        if (StringUtils.isBlank(destination)) {
            Toast.makeText(context, "No address to show the way to", Toast.LENGTH_LONG).show();
            return;
        }
        // Without a start address the map app starts from the device's own place.
        Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(destination)));
        try {
            context.startActivity(directions);
        } catch (ActivityNotFoundException e) {
            Timber.e("No map applications found on device");
            Toast.makeText(context, "No map applications found on device", Toast.LENGTH_LONG).show();
        }
    }
}
