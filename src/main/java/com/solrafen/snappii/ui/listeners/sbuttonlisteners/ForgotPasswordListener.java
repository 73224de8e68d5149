/*
 * execute reads the button's config to find which input holds the e-mail address, then takes the
 * trimmed text of that input from the form's values. The address is checked locally, and the
 * server is asked only when it passes. The outcome is shown as a toast from the request's
 * callbacks, using the context taken from the button's view.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ForgotPasswordButton;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

/**
 * Asks the server to send a new password to the e-mail address that the form's input, named by
 * the button, holds; the user is told whether it went, or that the address is not a valid one.
 */
public class ForgotPasswordListener implements Executor {
    private final SView view;
    private final SFormValue formValue;
    private final NewSnappiiRequestor requestor;

    /**
     * @param view the button's view, which must be a View too
     */
    public ForgotPasswordListener(SView view, SFormValue formValue, NewSnappiiRequestor requestor) {
        this.view = view;
        this.formValue = formValue;
        this.requestor = requestor;
    }

    @Override
    public void execute() {
        // The context is taken once, before the request, so that both callbacks can show their
        // toasts with it.
        final Context context = ((View) view).getContext();
        Control button = SnappiiApplication.getConfig().getControlById(view.getControlId());
        // A button of another type, a missing input, a null form value or a null text all end as
        // an empty address, which then goes to validation like any other address.
        String emailControlId = button instanceof ForgotPasswordButton ? ((ForgotPasswordButton) button).getEmailControlId() : null;
        SValue emailValue = emailControlId != null && formValue != null ? formValue.getValueByControlId(emailControlId) : null;
        final String email = emailValue != null && emailValue.getTextValue() != null ? emailValue.getTextValue().trim() : "";
        String error = LoginUtils.validateUserEmail(email);
        // A non-empty string is taken as the message explaining why the address is rejected, and
        // no request is sent.
        if (!error.isEmpty()) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            return;
        }
        requestor.restorePassword(email, new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                Toast.makeText(context, Utils.getLocalString("passwordSentMessage", "A new password was sent to ") + email,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Exception e) {
                // Every failure of the request, whatever its cause, is reported as an unknown
                // address.
                Toast.makeText(context, Utils.getLocalString("unknownEmailMessage", "No user has this e-mail address."),
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
