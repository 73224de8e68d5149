package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A button of a login form that asks the app's server to send the user a new password, to the
 * e-mail address that the form's input names.
 */
public class ForgotPasswordButton extends SnappiiButton {
    @SerializedName("emailControlId")
    private String emailControlId;

    /**
     * The input of the form that holds the user's e-mail address.
     */
    public String getEmailControlId() {
        return emailControlId;
    }
}
