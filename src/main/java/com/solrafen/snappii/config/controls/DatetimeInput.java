package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A date, time or date and time input.
 */
public class DatetimeInput extends FieldControl {
    @SerializedName("format")
    private DataType format = DataType.DATETIME;

    public DatetimeInput() {
    }

    /**
     * A date or time input in the place of the given control, with its id and frame.
     */
    public DatetimeInput(SnappiiButton button) {
        super(button);
    }

    /**
     * Which of date, time or both the input takes.
     */
    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }
}
