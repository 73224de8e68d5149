package com.solrafen.snappii.config;

/**
 * How a where item compares a field with its values; the brackets group the items between them.
 */
public enum AdvancedSearchCondition {
    /** The field equals "from" (numbers as numbers, text ignoring case). */
    EQUALS,
    /** The field lies between "from" and "to", both included; a missing bound is open. */
    RANGE,
    LEFT_BRACKET,
    RIGHT_BRACKET
}
