package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

import java.text.ParseException;
import java.util.Calendar;

/**
 * A date, a time or both, as the format says.
 */
public class SCalendarValue extends SValue {
    private DataType format = DataType.DATETIME;
    private Calendar calendar;

    public SCalendarValue() {
    }

    public SCalendarValue(String controlId) {
        super(controlId);
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * A formula's result ("yyyy-MM-dd'T'HH:mm:ss.SSS", in the device's time zone) also becomes the
     * calendar; a text that is no such date leaves none.
     */
    @Override
    public void setTextValue(String textValue) {
        super.setTextValue(textValue);
        calendar = null;
        if (StringUtils.isNotBlank(textValue)) {
            try {
                Calendar parsed = Calendar.getInstance();
                parsed.setTime(DateTimeUtils.parseUTCStringDateForFormulas(textValue));
                calendar = parsed;
            } catch (ParseException e) {
                // not a formula's date
            }
        }
    }

    @Override
    public SCalendarValue clone(String controlId) {
        SCalendarValue copy = (SCalendarValue) super.clone(controlId);
        copy.calendar = calendar != null ? (Calendar) calendar.clone() : null;
        return copy;
    }

    /**
     * As a data source keeps it: UTC, in the server's date format; "" without a date.
     */
    @Override
    public String toString() {
        return calendar != null ? DateTimeUtils.formatLocalDateTimeToUTC(format, calendar.getTime()) : "";
    }
}
