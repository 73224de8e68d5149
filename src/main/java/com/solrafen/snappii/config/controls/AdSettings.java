package com.solrafen.snappii.config.controls;

/**
 * The ads that a control shows.
 */
public class AdSettings {
}
