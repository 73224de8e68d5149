package com.solrafen.snappii.values;

/**
 * An audio recording.
 */
public class SAudioValue extends SFileValue {
}
