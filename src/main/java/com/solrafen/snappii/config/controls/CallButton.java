package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A button that dials a number: the one given here, or the data source item's field that
 * "phoneFieldId" names.
 */
public class CallButton extends ControlImpl {
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @SerializedName("phoneFieldId")
    private String phoneFieldId;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }
}
