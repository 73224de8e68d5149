package com.solrafen.snappii.interfaces;

import com.google.android.gms.maps.GoogleMap;

import java.lang.ref.WeakReference;

/**
 * A screen that shows a map: the map once it is ready, and the map type that the user picked.
 */
public interface GoogleMapListener {
    WeakReference<GoogleMap> getGoogleMap();

    void setGoogleMapType(int mapType);
}
