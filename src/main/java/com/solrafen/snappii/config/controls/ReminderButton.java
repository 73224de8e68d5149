package com.solrafen.snappii.config.controls;

/**
 * A button that opens the form of the app's reminders (its own controls), once Android lets the
 * app wake the device and start after a reboot to show them.
 */
public class ReminderButton extends SnappiiButton {
}
