package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;

import com.snappii.project_database.R;
import com.solrafen.snappii.asynctask.EncodeCodeHelper;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.values.SCodeValue;

import timber.log.Timber;

/**
 * A QR or bar code input: a tap starts the scanner; the scanned code becomes the value, shown as
 * the code's image drawn at the control's size.
 */
public class SCodeInputView extends ImageIconInputView<SCodeValue> implements WaitActivityResult {

    public static SCodeInputView createView(Context context, CodeInput codeInput) {
        SCodeInputView view = new SCodeInputView(context);
        view.setControlId(codeInput.getControlId());
        view.setFrame(codeInput.getFrame());
        view.setRequired(codeInput.isRequired());
        return view;
    }

    public SCodeInputView(Context context) {
        super(context);
        setIconResourceId(R.drawable.ic_input_code);
        refreshIcon();
    }

    @Override
    public void setValue(SCodeValue value) {
        setValueWithImage(value, value != null ? value.getPath() : null);
    }

    /**
     * The scanner's answer for this control: the code's text becomes the value, with its image.
     */
    @Override
    public boolean onActivityResult(SBundle sbundle) {
        if (!getControlId().equals(sbundle.getControlId()) || sbundle.getResultCode() != Activity.RESULT_OK) {
            return false;
        }
        SCodeValue value = new SCodeValue();
        value.setControlId(getControlId());
        EncodeCodeHelper.encodeFrom(getContext(), value, sbundle.getData(), getFrame(), new AsyncHandler<SCodeValue>() {
            @Override
            public void onSuccess(SCodeValue result) {
                if (result != null) {
                    setValue(result);
                    notifyUserInputListener();
                }
            }

            @Override
            public void onError(Exception exception) {
                Timber.e(exception, "on making the code's image");
            }
        });
        return true;
    }
}
