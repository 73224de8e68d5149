package com.solrafen.snappii.config.controls;

/**
 * A button, or a tab, that logs the user out.
 */
public class LogoutButton extends SnappiiButton {
}
