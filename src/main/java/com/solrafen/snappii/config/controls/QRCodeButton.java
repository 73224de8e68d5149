package com.solrafen.snappii.config.controls;

/**
 * A button that scans a QR code with the device's scanner app.
 */
public class QRCodeButton extends ControlImpl {
}
