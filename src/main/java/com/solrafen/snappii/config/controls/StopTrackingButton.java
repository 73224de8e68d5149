package com.solrafen.snappii.config.controls;

/**
 * A button that ends the device's tracking and sends the places kept.
 */
public class StopTrackingButton extends ControlImpl {
}
