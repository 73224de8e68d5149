/*
 * Shows a location input whose value is a picked place with a map image. createView copies the
 * control's id, frame and required flag. setValue shows the image at the value's path.
 * onActivityResult builds a new value from the extras of the map screen's result intent, then
 * tells the user-input listener.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.snappii.project_database.R;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.values.SLocationValue;

/**
 * A location input: the picked place's map image in place of the icon once it has one.
 */
public class SLocationInputView extends ImageIconInputView<SLocationValue> implements WaitActivityResult {

    public static SLocationInputView createView(Context context, LocationInput input) {
        SLocationInputView view = new SLocationInputView(context);
        view.setControlId(input.getControlId());
        view.setFrame(input.getFrame());
        view.setRequired(input.isRequired());
        return view;
    }

    public SLocationInputView(Context context) {
        super(context);
        setIconResourceId(R.drawable.ic_input_location);
        refreshIcon();
    }

    @Override
    public void setValue(SLocationValue value) {
        setValueWithImage(value, value != null ? value.getPath() : null);
    }

    /**
     * The place picked on the map screen becomes the value: its coordinates, address, map type
     * and map image.
     */
    @Override
    public boolean onActivityResult(SBundle sbundle) {
        // A result for another control, or a non-OK result, is left to other views.
        if (!getControlId().equals(sbundle.getControlId()) || sbundle.getResultCode() != Activity.RESULT_OK) {
            return false;
        }
        Intent data = sbundle.getData();
        SLocationValue value = new SLocationValue();
        value.setControlId(getControlId());
        // A missing coordinate extra reads as 0.
        value.setLatitude(data.getDoubleExtra("latitude", 0));
        value.setLongitude(data.getDoubleExtra("longitude", 0));
        value.setDescription(data.getStringExtra("address"));
        value.setMapType(data.getIntExtra("mapType", 0));
        value.setPath(Uri.parse(data.getStringExtra("file")).getPath());
        value.setEmpty(false);
        setValue(value);
        notifyUserInputListener();
        return true;
    }
}
