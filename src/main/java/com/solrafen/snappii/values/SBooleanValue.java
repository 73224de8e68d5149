package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

/**
 * A yes or no, kept as the text of the control's value for each (its yes and no values; "true"
 * and "false" without them).
 */
public class SBooleanValue extends SValue {
    @SerializedName("yesValue")
    private String yesValue;
    @SerializedName("noValue")
    private String noValue;

    /**
     * Whether the value is yes: the yes value, or "true".
     */
    public boolean isChecked() {
        return Boolean.parseBoolean(getTextValue()) || (yesValue != null && yesValue.equals(getTextValue()));
    }

    public void setChecked(boolean checked) {
        if (checked) {
            setTextValue(yesValue != null ? yesValue : String.valueOf(true));
        } else {
            setTextValue(noValue != null ? noValue : String.valueOf(false));
        }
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
