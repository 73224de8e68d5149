package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.FieldId;

/**
 * A place that the user picks: its coordinates, address and map image go to three fields.
 */
public class LocationInput extends ControlImpl {
    @SerializedName("locationFieldId")
    private FieldId locationFieldId = new FieldId();
    @SerializedName("addressFieldId")
    private FieldId addressFieldId = new FieldId();
    @SerializedName("mapImageFieldId")
    private FieldId mapImageFieldId = new FieldId();

    public FieldId getLocationFieldId() {
        return locationFieldId;
    }

    public FieldId getAddressFieldId() {
        return addressFieldId;
    }

    public FieldId getMapImageFieldId() {
        return mapImageFieldId;
    }
}
