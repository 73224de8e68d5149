package com.solrafen.snappii.ui.view.PDFForms;

/**
 * The kinds of field of a PDF form.
 */
public enum FieldType {
    TEXT, CHECKBOX, RADIO, SIGNATURE
}
