package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A button that picks a contact from the device's contacts: the contact's name and phone fill the
 * form's inputs that the field ids name.
 */
public class SelectContactButton extends ControlImpl {
    @SerializedName("nameFieldId")
    private String nameFieldId;
    @SerializedName("phoneFieldId")
    private String phoneFieldId;

    public String getNameFieldId() {
        return nameFieldId;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }
}
