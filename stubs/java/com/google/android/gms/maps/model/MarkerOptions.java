package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' marker options: where a new marker goes and how it looks.
 */
public class MarkerOptions {
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
