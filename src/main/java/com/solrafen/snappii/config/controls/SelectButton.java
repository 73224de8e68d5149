package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A button that picks values for the controls it names; those controls' formulas run only then.
 */
public class SelectButton extends ControlImpl {
    @SerializedName("selectControls")
    private List<String> selectControls = new ArrayList<>();

    public List<String> getSelectControls() {
        return selectControls;
    }
}
