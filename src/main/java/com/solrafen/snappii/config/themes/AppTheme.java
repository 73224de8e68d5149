package com.solrafen.snappii.config.themes;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.themes.common.Color;

import java.util.List;

/**
 * The app's theme as the config gives it.
 */
public class AppTheme {
    @SerializedName("backgroundColor")
    private Color backgroundColor;
    @SerializedName("foregroundColor")
    private Color foregroundColor;
    @SerializedName("navBarColor")
    private Color navBarColor;
    @SerializedName("buttonTheme")
    private ButtonTheme buttonTheme;
    @SerializedName("globalFont")
    private String globalFont;
    @SerializedName("inputThemes")
    private List<InputTheme> inputThemes;

    public int getBackgroundColor() {
        return backgroundColor != null ? backgroundColor.getValue() : android.graphics.Color.WHITE;
    }

    /**
     * The look of the app's buttons that name none of their own; the default look when the app
     * names none.
     */
    public ButtonTheme getButtonTheme() {
        if (buttonTheme == null) {
            buttonTheme = new ButtonTheme();
        }
        return buttonTheme;
    }

    /**
     * The app's input theme of the name; the default one for no name or a name that the app lacks.
     */
    public InputTheme getInputTheme(String name) {
        if (inputThemes != null) {
            for (InputTheme theme : inputThemes) {
                if (theme.getName() != null && theme.getName().equals(name)) {
                    return theme;
                }
            }
        }
        return InputTheme.getDefaultInputTheme();
    }

    /**
     * The font of the app's controls that name none of their own; null for the platform's.
     */
    public String getGlobalFont() {
        return globalFont;
    }

    public int getForegroundColor() {
        return foregroundColor != null ? foregroundColor.getValue() : android.graphics.Color.BLACK;
    }

    /**
     * The colour of the window's toolbar and tab bar; the text colour when the theme names none.
     */
    public int getNavBarColor() {
        return navBarColor != null ? navBarColor.getValue() : getForegroundColor();
    }
}
