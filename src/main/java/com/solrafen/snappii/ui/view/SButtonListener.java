package com.solrafen.snappii.ui.view;

/**
 * Runs a control view's action when the user taps it.
 */
public interface SButtonListener {
    void onSButtonClick(SView view);
}
