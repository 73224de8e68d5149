package com.solrafen.snappii.config.controls;

/**
 * An input of a list of entries, each filled on its own add/edit form whose inputs are this
 * control's controls.
 */
public abstract class AbstractListInput extends ControlImpl {
}
