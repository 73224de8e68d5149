package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * Where a control sits on its page, in the config's points.
 */
public class SnappiiFrame {
    @SerializedName("x")
    private double x;
    @SerializedName("y")
    private double y;
    @SerializedName("width")
    private double width;
    @SerializedName("height")
    private double height;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
