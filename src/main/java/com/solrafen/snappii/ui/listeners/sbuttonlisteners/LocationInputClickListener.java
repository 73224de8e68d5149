package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SLocationInputView;
import com.solrafen.snappii.values.SLocationValue;

/**
 * Opens the map screen to pick a place, on the input's place and map type when it has one; the
 * picked place (coordinates, map type, map image and address) comes back to the input's view as
 * the result of the request. The context must be an Activity.
 */
public class LocationInputClickListener implements Executor {

    private final Context context;
    private final LocationInput locationInput;
    private final SLocationInputView inputView;

    public LocationInputClickListener(Context context, LocationInput locationInput, SLocationInputView inputView) {
        this.context = context;
        this.locationInput = locationInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        Intent pickIntent = new Intent(context, LocationInActivity.class);
        SLocationValue value = inputView.getValue();
        if (value != null && !value.isEmpty()) {
            pickIntent.putExtra("latitude", value.getLatitude());
            pickIntent.putExtra("longitude", value.getLongitude());
            if (value.getMapType() != 0) {
                pickIntent.putExtra("mapType", value.getMapType());
            }
        }
        int code = ActivityResultBus.getInstance().generateRequestCode(new SBundle(locationInput.getControlId()));
        ((Activity) context).startActivityForResult(pickIntent, code);
    }
}
