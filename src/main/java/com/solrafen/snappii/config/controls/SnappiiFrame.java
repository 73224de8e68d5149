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

    /**
     * The top edge comes first, then the left one. A width or height of -1 fills what the control
     * is placed in; -2 takes what the control's content needs.
     */
    public SnappiiFrame(double y, double x, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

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
