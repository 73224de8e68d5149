package com.solrafen.snappii.config.controls;

/**
 * How a control shows: a form over the whole screen, or a button with text.
 */
public enum ControlType {
    FULL_SCREEN, BUTTON_TEXT
}
