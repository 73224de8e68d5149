package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

/**
 * A yes or no, kept as the text read ("true" or "false"), with the words the control shows for
 * each.
 */
public class SBooleanValue extends SValue {
    @SerializedName("yesValue")
    private String yesValue;
    @SerializedName("noValue")
    private String noValue;

    /**
     * Whether the value is yes.
     */
    public boolean isChecked() {
        return Boolean.parseBoolean(getTextValue());
    }

    public void setChecked(boolean checked) {
        setTextValue(String.valueOf(checked));
        setEmpty(false);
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
}
