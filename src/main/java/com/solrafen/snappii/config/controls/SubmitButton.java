package com.solrafen.snappii.config.controls;

/**
 * A button that submits the form it is on.
 */
public class SubmitButton extends SnappiiButton {
}
