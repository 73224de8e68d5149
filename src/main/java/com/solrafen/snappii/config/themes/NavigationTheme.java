/*
 * Holds six mutable colour ints for the navigation menu. Each starts at a fixed platform colour,
 * so a theme that sets only some of them still gives a full set. Each setter overwrites one value,
 * and they can be called in any order.
 */
package com.solrafen.snappii.config.themes;

/**
 * Colours of the navigation menu, as Android colour ints; NavigationThemeTypeAdapter sets them.
 */
public class NavigationTheme {
    private int backgroundColor = android.graphics.Color.WHITE;
    private int foregroundColor = android.graphics.Color.BLACK;
    /**
     * A selected item gets black text on light grey, the same grey as the dividers, unless a
     * setter changes it.
     */
    private int selectBackgroundColor = android.graphics.Color.LTGRAY;
    private int selectForegroundColor = android.graphics.Color.BLACK;
    private int dividerColor = android.graphics.Color.LTGRAY;
    private int headerColor = android.graphics.Color.BLACK;

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setSelectBackgroundColor(int selectBackgroundColor) {
        this.selectBackgroundColor = selectBackgroundColor;
    }

    public void setSelectForegroundColor(int selectForegroundColor) {
        this.selectForegroundColor = selectForegroundColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }
}
