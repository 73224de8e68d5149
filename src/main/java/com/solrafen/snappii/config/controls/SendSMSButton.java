package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A button that writes a text message: to the number and with the text given here, or from the
 * data source item's fields that the field ids name ("_dontuse_" for none).
 */
public class SendSMSButton extends ControlImpl {
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @SerializedName("messageText")
    private String messageText;
    @SerializedName("phoneFieldId")
    private String phoneFieldId;
    @SerializedName("messageTextFieldId")
    private String messageTextFieldId;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public String getMessageTextFieldId() {
        return messageTextFieldId;
    }
}
