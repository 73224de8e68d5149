package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.FormAction;

import java.util.ArrayList;
import java.util.List;

/**
 * A form: a page of controls, and what submitting it does.
 */
public class UniversalForm extends Control {
    @SerializedName("actions")
    private List<FormAction> actions = new ArrayList<>();

    public List<FormAction> getActions() {
        return actions;
    }
}
