package com.solrafen.snappii.config.controls;

/**
 * How a form fills itself in before it shows.
 */
public class AutoFillSettings {
}
