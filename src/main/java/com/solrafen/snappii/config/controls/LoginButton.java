package com.solrafen.snappii.config.controls;

/**
 * A button that opens the app's login; it is enabled only while no user is logged in.
 */
public class LoginButton extends SnappiiButton {
}
