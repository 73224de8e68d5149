package com.solrafen.snappii.ui.view;

/**
 * A control view that the user taps to run an action.
 */
public interface SClickable {
    void setSButtonClickListener(SButtonListener listener);
}
