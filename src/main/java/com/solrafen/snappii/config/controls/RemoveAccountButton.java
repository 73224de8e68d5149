package com.solrafen.snappii.config.controls;

/**
 * A button that deletes the logged-in user's account; it is enabled only while a user is logged
 * in.
 */
public class RemoveAccountButton extends SnappiiButton {
}
