package com.solrafen.snappii.config.themes;

/**
 * How a button looks.
 */
public class ButtonTheme {
}
