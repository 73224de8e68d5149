package com.solrafen.snappii.config.controls;

/**
 * A login and sign-up form of the app's settings; its title heads the form.
 */
public class LoginControl extends ControlImpl {
}
