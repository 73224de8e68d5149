package com.solrafen.snappii.config.controls;

/**
 * The kind of value a field or control holds.
 */
public enum DataType {
    TEXT, NUMBER, CURRENCY, BOOLEAN, DATE, TIME, DATETIME, FULL_TIME
}
