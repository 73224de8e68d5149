package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;

import com.snappii.project_database.R;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.values.SVideoValue;

/**
 * A video input: the video's image in place of the icon once it has one.
 */
public class SVideoInputView extends ImageIconInputView<SVideoValue> implements WaitActivityResult {

    public static SVideoInputView createView(Context context, VideoInput input) {
        SVideoInputView view = new SVideoInputView(context);
        view.setControlId(input.getControlId());
        view.setFrame(input.getFrame());
        view.setRequired(input.isRequired());
        return view;
    }

    public SVideoInputView(Context context) {
        super(context);
        setIconResourceId(R.drawable.ic_input_video);
        refreshIcon();
    }

    @Override
    public void setValue(SVideoValue value) {
        setValueWithImage(value, value != null ? value.getThumbnail() : null);
    }

    /**
     * The recorded or picked video's URI becomes the value.
     */
    @Override
    public boolean onActivityResult(SBundle sbundle) {
        if (!getControlId().equals(sbundle.getControlId()) || sbundle.getResultCode() != Activity.RESULT_OK) {
            return false;
        }
        SVideoValue value = new SVideoValue();
        value.setControlId(getControlId());
        value.setPath(sbundle.getData().getData().toString());
        value.setEmpty(false);
        setValue(value);
        notifyUserInputListener();
        return true;
    }
}
