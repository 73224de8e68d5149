/*
 * Two coordinates that Gson fills from the JSON keys and that only the getters expose; a missing
 * key leaves 0.0.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A place of the app's data: its coordinates.
 */
public class Address {
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;

    public Address() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
