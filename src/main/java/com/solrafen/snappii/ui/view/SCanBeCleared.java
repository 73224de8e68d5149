package com.solrafen.snappii.ui.view;

/**
 * A control view that a form's clear button empties.
 */
public interface SCanBeCleared {
    void clear();
}
