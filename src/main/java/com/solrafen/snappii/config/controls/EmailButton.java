package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A button that writes an email: to the address and with the text given here, or from the data
 * source item's fields that the field ids name.
 */
public class EmailButton extends ControlImpl {
    @SerializedName("emailAddress")
    private String emailAddress;
    @SerializedName("emailText")
    private String emailText;
    @SerializedName("emailFieldId")
    private String emailFieldId;
    @SerializedName("emailTextFieldId")
    private String emailTextFieldId;

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getEmailText() {
        return emailText;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }

    public String getEmailTextFieldId() {
        return emailTextFieldId;
    }
}
