package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SView;

/**
 * Hears of a control view's value changes.
 */
public interface SViewListener {
    /**
     * Whether the listener takes changes now.
     */
    boolean wantReceive();

    void onValueChanged(SView view);
}
