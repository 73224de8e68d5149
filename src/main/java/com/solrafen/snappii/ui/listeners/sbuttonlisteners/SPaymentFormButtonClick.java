package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.values.SFormValue;

/**
 * Opens a payment form over the form that it is on.
 */
public class SPaymentFormButtonClick extends SFormButtonClick {

    public SPaymentFormButtonClick(Context context, String controlId, SFormValue formValue, String key) {
        super(controlId, formValue, key);
    }
}
