package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A control of the app's config. The config names each control's kind in "type"; the subclasses
 * add what their kind has.
 */
public class Control {
    @SerializedName("id")
    private String controlId;
    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    @SerializedName("title")
    private String title;
    @SerializedName("frame")
    private SnappiiFrame frame;
    /**
     * The controls inside this one (a tab's or a form's); null for a control that holds none.
     */
    @SerializedName("controls")
    private List<Control> controls;

    public String getControlId() {
        return controlId;
    }

    public String getType() {
        return type;
    }

    /**
     * The name that custom commands know the control's value by.
     */
    public String getName() {
        return name;
    }

    /**
     * What the control is called on screen, as a tab's or a form's heading.
     */
    public String getTitle() {
        return title;
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public List<Control> getControls() {
        return controls;
    }
}
