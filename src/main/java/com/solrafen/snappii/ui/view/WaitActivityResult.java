package com.solrafen.snappii.ui.view;

/**
 * A control's view that starts another app's activity and waits for its result.
 */
public interface WaitActivityResult {
    /**
     * The result that came for the view's control; true when the view took it.
     */
    boolean onActivityResult(SBundle sbundle);
}
