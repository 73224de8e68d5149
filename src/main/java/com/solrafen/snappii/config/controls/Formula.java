package com.solrafen.snappii.config.controls;

/**
 * A formula of the config: what a control's value, enabling or showing is computed from.
 */
public class Formula {
}
