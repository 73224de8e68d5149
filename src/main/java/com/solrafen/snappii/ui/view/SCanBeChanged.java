package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.listeners.UserInputListener;

/**
 * A control view that the user changes, telling the listener each time.
 */
public interface SCanBeChanged {
    void setUserInputListener(UserInputListener listener);
}
