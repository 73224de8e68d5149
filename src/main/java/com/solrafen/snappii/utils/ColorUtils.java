package com.solrafen.snappii.utils;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The colour with its alpha multiplied by the factor; 0.5 makes it half as opaque.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
