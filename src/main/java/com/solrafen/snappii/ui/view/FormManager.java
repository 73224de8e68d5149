package com.solrafen.snappii.ui.view;

/**
 * Keeps which tab and which forms the app shows.
 */
public class FormManager {
}
