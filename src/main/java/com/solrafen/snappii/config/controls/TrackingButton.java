package com.solrafen.snappii.config.controls;

/**
 * A button that starts tracking the device: its places are kept while tracking runs and sent to
 * the server.
 */
public class TrackingButton extends ControlImpl {
}
