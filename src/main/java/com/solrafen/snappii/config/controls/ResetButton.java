package com.solrafen.snappii.config.controls;

/**
 * A button that drops what the user entered on the form it is on: the form shows its row's values
 * again, or empty inputs for a new row.
 */
public class ResetButton extends SnappiiButton {
}
