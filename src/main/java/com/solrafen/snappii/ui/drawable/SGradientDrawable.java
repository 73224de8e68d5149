package com.solrafen.snappii.ui.drawable;

import android.graphics.drawable.GradientDrawable;

/**
 * A gradient drawable whose border width comes in fractional pixels, as config sizes times the
 * screen scale do.
 */
public class SGradientDrawable extends GradientDrawable {

    /**
     * A width above 0 draws at least one pixel, so a thin border never disappears.
     */
    public void setStroke(float width, int color) {
        setStroke((int) Math.ceil(width), color);
    }

    /**
     * Round sides: the corners take the largest radius that fits, half the shorter side, so the
     * ends are half circles at any size.
     */
    public void setRoundSides(boolean roundSides) {
        setCornerRadius(roundSides ? Float.MAX_VALUE : 0);
    }
}
