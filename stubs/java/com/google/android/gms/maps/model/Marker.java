package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps marker: a position on the map, drawn nowhere.
 */
public class Marker {
    public Marker(MarkerOptions options) {
    }

    public void setPosition(LatLng position) {
    }
}
