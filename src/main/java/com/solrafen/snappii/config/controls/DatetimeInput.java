package com.solrafen.snappii.config.controls;

/**
 * A date, time or date and time input.
 */
public class DatetimeInput extends FieldControl {
}
