package com.solrafen.snappii.config.controls;

/**
 * A button that picks a contact from the device's contacts.
 */
public class SelectContactButton extends ControlImpl {
}
