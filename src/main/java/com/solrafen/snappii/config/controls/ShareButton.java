package com.solrafen.snappii.config.controls;

/**
 * A button that shares what the form it is on holds: each input's caption and value, as text, to
 * the app that the user picks.
 */
public class ShareButton extends SnappiiButton {
}
