package com.solrafen.snappii.values;

/**
 * A number, kept as the text that was entered or read.
 */
public class SNumericValue extends SValue {
}
