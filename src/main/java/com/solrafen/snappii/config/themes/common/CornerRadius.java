/*
 * Holds four independent corner radii in whole points, which Gson fills from the keys topLeft,
 * topRight, bottomLeft and bottomRight; a corner the config leaves out stays at 0. Each setter
 * returns this so calls can be chained, e.g. new CornerRadius().setTopLeft(4).setTopRight(4) gives
 * radius 4 to the top corners only.
 */
package com.solrafen.snappii.config.themes.common;

import com.google.gson.annotations.SerializedName;

/**
 * The radius of each corner, in points.
 */
public class CornerRadius {
    @SerializedName("topLeft")
    private int topLeft;
    @SerializedName("topRight")
    private int topRight;
    @SerializedName("bottomLeft")
    private int bottomLeft;
    @SerializedName("bottomRight")
    private int bottomRight;

    public int getTopLeft() {
        return topLeft;
    }

    public CornerRadius setTopLeft(int topLeft) {
        this.topLeft = topLeft;
        return this;
    }

    public int getTopRight() {
        return topRight;
    }

    public CornerRadius setTopRight(int topRight) {
        this.topRight = topRight;
        return this;
    }

    public int getBottomLeft() {
        return bottomLeft;
    }

    public CornerRadius setBottomLeft(int bottomLeft) {
        this.bottomLeft = bottomLeft;
        return this;
    }

    public int getBottomRight() {
        return bottomRight;
    }

    public CornerRadius setBottomRight(int bottomRight) {
        this.bottomRight = bottomRight;
        return this;
    }
}
