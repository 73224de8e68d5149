package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' marker image, drawn nowhere.
 */
public class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
