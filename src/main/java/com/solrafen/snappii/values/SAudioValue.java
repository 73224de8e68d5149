/*
 * Holds an audio recording as a file value: its path, control id and text.
 */
package com.solrafen.snappii.values;

/**
 * An audio recording.
 */
public class SAudioValue extends SFileValue {
    public static SAudioValue createEmpty() {
        return new SAudioValue();
    }

    public SAudioValue() {
    }

    /**
     * An empty recording of the control.
     */
    public SAudioValue(String controlId) {
        setControlId(controlId);
    }

    @Override
    public SAudioValue clone(String controlId) {
        // The cast holds since Object's clone, reached through SValue, keeps this class.
        return (SAudioValue) super.clone(controlId);
    }
}
