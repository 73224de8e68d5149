/*
 * Holds a font's colour and whole-point size, filled by Gson or built with chained setters that
 * return this; without "color" the colour stays null, and without "size" the size stays 0.
 */
package com.solrafen.snappii.config.themes.common;

import com.google.gson.annotations.SerializedName;

/**
 * A font: its colour and size in points.
 */
public class Font {
    @SerializedName("color")
    private Color color;
    @SerializedName("size")
    private int size;

    public Color getColor() {
        return color;
    }

    public Font setColor(Color color) {
        this.color = color;
        return this;
    }

    public int getSize() {
        return size;
    }

    public Font setSize(int size) {
        this.size = size;
        return this;
    }
}
