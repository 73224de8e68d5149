package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A button that shows the way to a place: the address given here, or the data source item's
 * field (an address or a location) that "addressFieldId" names.
 */
public class GetDirectionsButton extends ControlImpl {
    @SerializedName("address")
    private String address;
    @SerializedName("addressFieldId")
    private String addressFieldId;

    public String getAddress() {
        return address;
    }

    public String getAddressFieldId() {
        return addressFieldId;
    }
}
