package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.FieldId;

/**
 * A place that the user picks: its coordinates, address and map image go to three fields.
 */
public class LocationInput extends SnappiiButton {
    @SerializedName("locationFieldId")
    private FieldId locationFieldId = new FieldId();
    @SerializedName("addressFieldId")
    private FieldId addressFieldId = new FieldId();
    @SerializedName("mapImageFieldId")
    private FieldId mapImageFieldId = new FieldId();

    public LocationInput() {
    }

    /**
     * A location input in the place of the given control, with its id and frame.
     */
    public LocationInput(SnappiiButton button) {
        super(button);
    }

    public FieldId getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(FieldId locationFieldId) {
        this.locationFieldId = locationFieldId;
    }

    public FieldId getAddressFieldId() {
        return addressFieldId;
    }

    public FieldId getMapImageFieldId() {
        return mapImageFieldId;
    }
}
