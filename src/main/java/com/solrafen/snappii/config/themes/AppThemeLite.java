package com.solrafen.snappii.config.themes;

/**
 * The two colours of the app's theme that screens shown without a loaded app (a notification)
 * use, kept in the app's prefs.
 */
public class AppThemeLite {
    private int backgroundColor;
    private int foregroundColor;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }
}
