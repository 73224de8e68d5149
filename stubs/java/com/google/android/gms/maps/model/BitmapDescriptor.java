package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' marker image: the drawable resource that it names.
 */
public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
