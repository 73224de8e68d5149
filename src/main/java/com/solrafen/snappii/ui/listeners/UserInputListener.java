package com.solrafen.snappii.ui.listeners;

/**
 * Hears that the user entered something in a control view.
 */
public interface UserInputListener {
    void onUserInput();
}
