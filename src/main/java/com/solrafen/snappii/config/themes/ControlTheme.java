package com.solrafen.snappii.config.themes;

/**
 * The colours of a control drawn in a theme: its text and its background, which a translucent
 * theme leaves out.
 */
public interface ControlTheme {
    int getTextColor();

    int getBackgroundColor();

    boolean getTranslucent();
}
