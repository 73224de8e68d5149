package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.themes.common.Color;

/**
 * A text on a page; it may show a data source field, but its value is never written back.
 */
public class Label extends FieldControl {
    @SerializedName("text")
    private String text;
    @SerializedName("forButton")
    private boolean forButton;
    @SerializedName("textAlignment")
    private String textAlignment;
    @SerializedName("fontSize")
    private double fontSize;
    @SerializedName("color")
    private Color color;

    public Label() {
    }

    /**
     * A label in the place of the given control, with its id and frame.
     */
    public Label(SnappiiButton button) {
        super(button);
    }

    /**
     * Whether the label is a button's caption, shown, hidden and enabled with its button.
     */
    public boolean isForButton() {
        return forButton;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * "left", "center" or "right"; null for the platform's default (left).
     */
    public String getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(String textAlignment) {
        this.textAlignment = textAlignment;
    }

    /**
     * The size of the text in the device's pixels; 0 for the form's default size.
     */
    public double getFontSize() {
        return fontSize;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Null when the label takes the app theme's text colour.
     */
    public Color getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = new Color(color);
    }
}
