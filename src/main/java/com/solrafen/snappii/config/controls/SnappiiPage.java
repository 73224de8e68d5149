package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a form: a title and the controls on it.
 */
public class SnappiiPage {
    @SerializedName("title")
    private String title;
    @SerializedName("controls")
    private List<Control> controls = new ArrayList<>();

    public SnappiiPage(String title, List<Control> controls) {
        this.title = title;
        this.controls = controls;
    }

    public String getTitle() {
        return title;
    }

    public List<Control> getControls() {
        return controls;
    }
}
