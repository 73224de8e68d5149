/*
 * Holds an input's outline, read by Gson or built with chained setters that each overwrite one
 * value and return this. The style string is kept exactly as given, with no check against the
 * named styles. Width is in whole points and stays 0 when the config leaves it out.
 */
package com.solrafen.snappii.config.themes.common;

import com.google.gson.annotations.SerializedName;

/**
 * An input's outline: its style ("border" or "underline"), width in points, and its colour when
 * normal, focused and required.
 */
public class Outline {
    @SerializedName("style")
    private String style;
    @SerializedName("width")
    private int width;
    @SerializedName("color")
    private Color color;
    @SerializedName("focusedColor")
    private Color focusedColor;
    /**
     * Like the other two colours, this stays null when the config has no key for it.
     */
    @SerializedName("requiredColor")
    private Color requiredColor;

    public String getStyle() {
        return style;
    }

    public Outline setStyle(String style) {
        this.style = style;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public Outline setWidth(int width) {
        this.width = width;
        return this;
    }

    public Color getColor() {
        return color;
    }

    public Outline setColor(Color color) {
        this.color = color;
        return this;
    }

    public Color getFocusedColor() {
        return focusedColor;
    }

    public Outline setFocusedColor(Color focusedColor) {
        this.focusedColor = focusedColor;
        return this;
    }

    public Color getRequiredColor() {
        return requiredColor;
    }

    public Outline setRequiredColor(Color requiredColor) {
        this.requiredColor = requiredColor;
        return this;
    }
}
