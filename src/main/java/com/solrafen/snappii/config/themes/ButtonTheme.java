package com.solrafen.snappii.config.themes;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.StateSet;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.common.Border;
import com.solrafen.snappii.config.themes.common.Color;
import com.solrafen.snappii.ui.drawable.CustomStateListDrawable;

/**
 * How a button looks: its background colour and border, the colour it takes while pressed, its
 * text colour and the space around its text. Sizes are in the points of the controls' frames; the
 * getters give them in the device's pixels.
 */
public class ButtonTheme implements ControlTheme {
    private static final int DEFAULT_BACKGROUND_COLOR = 0xFFE0E0E0;
    private static final int DEFAULT_TEXT_COLOR = 0xFF212121;

    @SerializedName("backgroundColor")
    private Color backgroundColor;
    @SerializedName("textColor")
    private Color textColor;
    @SerializedName("pressColor")
    private Color pressColor;
    @SerializedName("border")
    private Border border;
    @SerializedName("translucent")
    private boolean translucent;
    @SerializedName("textPaddingHorizontal")
    private double textPaddingHorizontal = 5;
    @SerializedName("textPaddingVertical")
    private double textPaddingVertical = 3;

    /**
     * A new drawable on each call: the background colour (none for a translucent theme) inside the
     * border; while pressed, the press colour over both (the background a shade darker when the
     * theme names no press colour).
     */
    public Drawable getBackgroundDrawable() {
        double scale = getScale();
        int background = getBackgroundColor();
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(translucent ? android.graphics.Color.TRANSPARENT : background);
        if (border != null) {
            shape.setCornerRadius((float) (border.getRadius() * scale));
            if (border.getColor() != null) {
                shape.setStroke((int) Math.ceil(border.getWidth() * scale), border.getColor().getValue());
            }
        }
        int press = getPressColor();
        CustomStateListDrawable drawable = new CustomStateListDrawable(PorterDuff.Mode.SRC_ATOP);
        drawable.setPressColor(press != -1 ? press : darker(background));
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape);
        drawable.addState(StateSet.WILD_CARD, shape);
        return drawable;
    }

    /**
     * -1 when the theme names no press colour.
     */
    public int getPressColor() {
        return pressColor != null ? pressColor.getValue() : -1;
    }

    @Override
    public int getTextColor() {
        return textColor != null ? textColor.getValue() : DEFAULT_TEXT_COLOR;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor != null ? backgroundColor.getValue() : DEFAULT_BACKGROUND_COLOR;
    }

    /**
     * Whether the button shows what is under it instead of its background colour.
     */
    @Override
    public boolean getTranslucent() {
        return translucent;
    }

    public int getTextPaddingHorizontal() {
        return (int) Math.round(textPaddingHorizontal * getScale());
    }

    public int getTextPaddingVertical() {
        return (int) Math.round(textPaddingVertical * getScale());
    }

    private static double getScale() {
        return SnappiiApplication.getConfig().getScale();
    }

    private static int darker(int color) {
        return android.graphics.Color.argb(android.graphics.Color.alpha(color),
                android.graphics.Color.red(color) * 4 / 5,
                android.graphics.Color.green(color) * 4 / 5,
                android.graphics.Color.blue(color) * 4 / 5);
    }
}
