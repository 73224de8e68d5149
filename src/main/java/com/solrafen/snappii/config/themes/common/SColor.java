package com.solrafen.snappii.config.themes.common;

import com.google.gson.annotations.SerializedName;

/**
 * A colour of the app's config: red, green, blue and alpha, each 0 to 255; alpha is opaque when
 * left out.
 */
public class SColor {
    @SerializedName("r")
    private int red;
    @SerializedName("g")
    private int green;
    @SerializedName("b")
    private int blue;
    @SerializedName("a")
    private int alpha = 255;

    public SColor() {
    }

    public SColor(int argb) {
        alpha = argb >>> 24;
        red = (argb >> 16) & 0xFF;
        green = (argb >> 8) & 0xFF;
        blue = argb & 0xFF;
    }

    /**
     * As an Android colour int, 0xAARRGGBB.
     */
    public int getIntColor() {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
    }
}
