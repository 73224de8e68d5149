package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;

import com.snappii.project_database.R;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.values.SLocationValue;

/**
 * A location input: the picked place's map image in place of the icon once it has one.
 */
public class SLocationInputView extends ImageIconInputView<SLocationValue> {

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
        super.setValue(value);
        if (value != null && !value.isEmpty() && value.getPath() != null) {
            showImage(value.getPath());
        } else {
            hideImage();
        }
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    @Override
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }
}
