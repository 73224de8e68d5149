package com.solrafen.snappii.values;

/**
 * An image file.
 */
public class SImageValue extends SFileValue {
}
