package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A date, time or date and time input.
 */
public class DatetimeInput extends FieldControl {
    @SerializedName("format")
    private DataType format = DataType.DATETIME;

    /**
     * Which of date, time or both the input takes.
     */
    public DataType getFormat() {
        return format;
    }
}
