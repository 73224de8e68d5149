package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A text on a page; it may show a data source field, but its value is never written back.
 */
public class Label extends FieldControl {
    @SerializedName("text")
    private String text;
    @SerializedName("forButton")
    private boolean forButton;

    /**
     * Whether the label is a button's caption, shown, hidden and enabled with its button.
     */
    public boolean isForButton() {
        return forButton;
    }

    public String getText() {
        return text;
    }
}
