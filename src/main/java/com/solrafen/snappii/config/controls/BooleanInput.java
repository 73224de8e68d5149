package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A yes or no input, with the words it shows for each.
 */
public class BooleanInput extends FieldControl {
    @SerializedName("yesValue")
    private String yesValue = "Yes";
    @SerializedName("noValue")
    private String noValue = "No";

    public String getYesValue() {
        return yesValue;
    }

    public String getNoValue() {
        return noValue;
    }
}
