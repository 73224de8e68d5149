package com.solrafen.snappii.config.controls;

/**
 * A button that empties every input of the form it is on.
 */
public class ClearButton extends SnappiiButton {
}
