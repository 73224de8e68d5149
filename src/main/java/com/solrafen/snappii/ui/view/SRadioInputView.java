package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * One choice of a group of choices, such as a radio button of a PDF form: checked is yes.
 */
public class SRadioInputView extends SBooleanInputView {

    public SRadioInputView(Context context) {
        super(context);
    }

    @Override
    protected CompoundButton createButton(Context context) {
        return new RadioButton(context);
    }
}
