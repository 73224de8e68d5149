/*
 * Holds a label's background theme read from JSON (fill color, optional border, padding) and turns
 * it into a Drawable, building that drawable once and handing out fresh copies.
 */
package com.solrafen.snappii.config.themes;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.themes.common.Border;
import com.solrafen.snappii.config.themes.common.Color;
import com.solrafen.snappii.config.themes.common.Padding;
import com.solrafen.snappii.ui.drawable.SGradientDrawable;

public class BackgroundLabelTheme {
    @SerializedName("color")
    private Color color;
    @SerializedName("border")
    private Border border;
    @SerializedName("padding")
    private Padding padding;
    /**
     * Cached result of makeDrawable; transient so it is never serialized.
     */
    private transient Drawable drawable = null;

    public Border getBorder() {
        return border;
    }

    public Padding getPadding() {
        return padding;
    }

    /**
     * The drawable is built with the scale of the first call and reused afterwards, so later calls
     * with another scale still get the first scale's size. Each call returns a new instance from
     * the shared constant state, so callers can set bounds or state without affecting one another.
     */
    public Drawable getDrawable(double scale) {
        if (drawable == null) {
            drawable = makeDrawable(scale);
        }
        return drawable.getConstantState().newDrawable();
    }

    /**
     * With a border, this builds a rounded shape with a scaled stroke: a radius of 4 at scale 1.5
     * is cast to 6. Without a border, it builds a flat ColorDrawable. Either way, color must be
     * set.
     */
    private Drawable makeDrawable(double scale) {
        Drawable drawable;
        if (border != null) {
            SGradientDrawable gradientDrawable = new SGradientDrawable();
            drawable = gradientDrawable;
            gradientDrawable.setColor(color.getValue());
            int radius = (int) (border.getRadius() * scale);
            gradientDrawable.setCornerRadius(radius);
            float width = (float) (border.getWidth() * scale);
            gradientDrawable.setStroke(width, border.getColor().getValue());
        } else {
            drawable = new ColorDrawable(color.getValue());
        }
        return drawable;
    }
}
