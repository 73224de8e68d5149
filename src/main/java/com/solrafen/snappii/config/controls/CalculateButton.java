package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A button that computes the calculated fields it names; those fields are computed only then.
 */
public class CalculateButton extends ControlImpl {
    @SerializedName("calculatedFieldsId")
    private List<String> calculatedFieldsId = new ArrayList<>();

    public List<String> getCalculatedFieldsId() {
        return calculatedFieldsId;
    }
}
