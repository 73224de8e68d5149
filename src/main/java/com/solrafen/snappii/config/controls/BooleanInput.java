package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A yes or no input, with the values it keeps for each and the words it shows for each (the values
 * themselves, unless labels are given).
 */
public class BooleanInput extends FieldControl {
    @SerializedName("yesValue")
    private String yesValue = "Yes";
    @SerializedName("noValue")
    private String noValue = "No";
    @SerializedName("yesLabel")
    private String yesLabel;
    @SerializedName("noLabel")
    private String noLabel;

    public BooleanInput() {
    }

    /**
     * A yes or no input in the place of the given control, with its id and frame.
     */
    public BooleanInput(SnappiiButton button) {
        super(button);
    }

    public String getYesValue() {
        return yesValue;
    }

    public void setYesValue(String yesValue) {
        this.yesValue = yesValue;
    }

    public String getNoValue() {
        return noValue;
    }

    public void setNoValue(String noValue) {
        this.noValue = noValue;
    }

    /**
     * The word shown for yes.
     */
    public String getYesLabel() {
        return yesLabel != null ? yesLabel : yesValue;
    }

    public void setYesLabel(String yesLabel) {
        this.yesLabel = yesLabel;
    }

    /**
     * The word shown for no.
     */
    public String getNoLabel() {
        return noLabel != null ? noLabel : noValue;
    }

    public void setNoLabel(String noLabel) {
        this.noLabel = noLabel;
    }
}
