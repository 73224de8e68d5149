package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

/**
 * Picks the values of the controls that the select button names, whose formulas run only then,
 * and shows them on the form.
 */
public class SelectButtonClick extends CalculateButtonListener {

    /**
     * @param button a SelectButton
     * @param buttons the form's controls
     */
    public SelectButtonClick(Context context, Control button, View parentView, List<Control> buttons, SFormValue formValue) {
        super(((SelectButton) button).getSelectControls(), buttons, formValue);
    }
}
