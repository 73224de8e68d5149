package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps marker: a position on the map.
 */
public class Marker {
    private LatLng position;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
