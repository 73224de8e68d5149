package com.solrafen.snappii.config.controls;

/**
 * A button that opens the app's sign-up; it is enabled only while no user is logged in.
 */
public class SignupButton extends SnappiiButton {
}
