package com.solrafen.snappii.config.themes.common;

import com.google.gson.annotations.SerializedName;

/**
 * A border: its width and corner radius in points, and its colour.
 */
public class Border {
    @SerializedName("width")
    private double width;
    @SerializedName("radius")
    private double radius;
    @SerializedName("color")
    private Color color;

    public double getWidth() {
        return width;
    }

    public double getRadius() {
        return radius;
    }

    public Color getColor() {
        return color;
    }
}
