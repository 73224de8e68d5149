package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

/**
 * Opens a payment form over the form that it is on, when the app takes payments; otherwise the
 * user is told that it doesn't.
 */
public class SPaymentFormButtonClick extends SFormButtonClick {
    private final Context context;

    public SPaymentFormButtonClick(Context context, String controlId, SFormValue formValue, String key) {
        super(controlId, formValue, key);
        this.context = context;
    }

    @Override
    public void execute() {
        if (SnappiiApplication.getConfig().getPaymentSettings() == null) {
            Toast.makeText(context, Utils.getLocalString("paymentsNotSetUpMessage", "This app takes no payments."), Toast.LENGTH_LONG).show();
            return;
        }
        super.execute();
    }
}
