package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

/**
 * A place: latitude, longitude, an optional description and the map type that it was picked on;
 * the path is where the place's map image is.
 */
public class SLocationValue extends SFileValue {
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("description")
    private String description;
    private transient int mapType;

    public static SLocationValue createEmpty() {
        return new SLocationValue();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The type of the map that the place was picked on, as GoogleMap's MAP_TYPE_... gives it; 0
     * until one is picked. It stays on the device, out of the value's JSON.
     */
    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    /**
     * The coordinates as "latitude,longitude", the form that LocationUtils.parseLocation reads.
     */
    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
