package com.solrafen.snappii.ui.view;

/**
 * A view that takes the back button before its screen does.
 */
public interface BackButtonListener {
    /**
     * Whether the view took the press; the screen goes back only when it didn't.
     */
    boolean onBackButtonPressed();
}
