/*
 * Shows an SCalendarValue as read-only text. A tap opens the date picker, the time picker, or both
 * in turn, working on a copy of the current calendar or of now. The picked fields go into that
 * Calendar, and seconds and milliseconds are zeroed. setPicked then stores a clone of the old
 * value holding the new calendar through setValue. setValue formats the text without firing the
 * text listener and tells the view listener.
 */
package com.solrafen.snappii.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCalendarValue;

import java.util.Calendar;

/**
 * A date, time or date and time input: the field shows the value in the device's format, and a
 * tap lets the user pick it, the date and then the time for both. What is picked becomes the
 * value.
 */
public class SDatetimeInputView extends SEditTextView implements SView<SCalendarValue>, View.OnClickListener {
    /**
     * This default applies only when the view is not built by createView, which takes the
     * control's format.
     */
    private DataType format = DataType.DATETIME;
    private SCalendarValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;

    public static SDatetimeInputView createView(Context context, DatetimeInput input) {
        SDatetimeInputView view = new SDatetimeInputView(context, input.getInputThemeName());
        view.setControlId(input.getControlId());
        view.setFrame(input.getFrame());
        view.setRequired(input.isRequired());
        view.format = input.getFormat();
        return view;
    }

    public SDatetimeInputView(Context context, String themeName) {
        super(context, themeName);
        // a tap picks the value; the field takes no typing
        setFocusable(false);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both the widget's enabled state and the app's rule must allow a change.
        if (!isEnabled() || !isViewEnabled()) {
            return;
        }
        // The clone keeps the pickers from changing the stored calendar before the user confirms;
        // with no stored calendar they start at now.
        final Calendar picked = value != null && value.getCalendar() != null ? (Calendar) value.getCalendar().clone() : Calendar.getInstance();
        // TIME and FULL_TIME skip the date picker and keep the date already in picked.
        if (format == DataType.TIME || format == DataType.FULL_TIME) {
            pickTime(picked);
            return;
        }
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months count from 0 as Calendar's do, so they pass straight through.
                picked.set(year, month, dayOfMonth);
                if (format == DataType.DATE) {
                    // For DATE the time is set to midnight: a picked 5 March, with the calendar at
                    // 14:30, becomes 5 March 00:00.
                    picked.set(Calendar.HOUR_OF_DAY, 0);
                    picked.set(Calendar.MINUTE, 0);
                    setPicked(picked);
                } else {
                    pickTime(picked);
                }
            }
        }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(final Calendar picked) {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                picked.set(Calendar.MINUTE, minute);
                setPicked(picked);
            }
        }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }

    private void setPicked(Calendar picked) {
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        // A value must be stored before a pick; the new value is its clone with the picked
        // calendar, marked not empty.
        SCalendarValue newValue = value.clone(getControlId());
        newValue.setCalendar(picked);
        newValue.setEmpty(false);
        setValue(newValue);
    }

    @Override
    public SCalendarValue getValue() {
        return value;
    }

    @Override
    public void setValue(SCalendarValue value) {
        // A value without a calendar shows empty text. setText does not reach the text listener,
        // so only the view listener hears of the change.
        this.value = value.clone(getControlId());
        Calendar calendar = this.value.getCalendar();
        setText(calendar != null ? DateTimeUtils.formatDateToLocalString(calendar.getTime(), format) : "");
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // A null listener becomes DUMMY, so setValue needs no null check.
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
