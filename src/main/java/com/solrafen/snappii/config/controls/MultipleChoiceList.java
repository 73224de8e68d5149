package com.solrafen.snappii.config.controls;

/**
 * A list of choices of which the user picks one or more.
 */
public class MultipleChoiceList extends FieldControl {
}
