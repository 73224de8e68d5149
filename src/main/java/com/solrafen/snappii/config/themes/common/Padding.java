/*
 * Holds the four insets in whole points, read by Gson from top, left, bottom and right or set with
 * chained setters that return this, e.g. new Padding().setTop(2).setBottom(2). Any side left unset
 * stays 0.
 */
package com.solrafen.snappii.config.themes.common;

import com.google.gson.annotations.SerializedName;

/**
 * Space inside a control's edges, in points.
 */
public class Padding {
    @SerializedName("top")
    private int top;
    @SerializedName("left")
    private int left;
    @SerializedName("bottom")
    private int bottom;
    @SerializedName("right")
    private int right;

    public Padding setTop(int top) {
        this.top = top;
        return this;
    }

    public Padding setLeft(int left) {
        this.left = left;
        return this;
    }

    public Padding setBottom(int bottom) {
        this.bottom = bottom;
        return this;
    }

    public Padding setRight(int right) {
        this.right = right;
        return this;
    }
}
