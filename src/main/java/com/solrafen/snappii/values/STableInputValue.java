package com.solrafen.snappii.values;

/**
 * The value of a table input: the rows that the user entered, each the values of one row's
 * inputs.
 */
public class STableInputValue extends STableValueBase {
}
