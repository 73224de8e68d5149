package com.solrafen.snappii.config.themes;

/**
 * The two colours of the app's theme that screens shown without a loaded app (a notification)
 * use, as the window saved them.
 */
public class AppThemeLite {
    private final int backgroundColor;
    private final int foregroundColor;

    public AppThemeLite(int backgroundColor, int foregroundColor) {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }
}
