package com.solrafen.snappii.config.themes.common;

/**
 * A colour of a theme, read from the config like {@link SColor}.
 */
public class Color extends SColor {

    public Color() {
    }

    public Color(int argb) {
        super(argb);
    }

    public int getValue() {
        return getIntColor();
    }
}
