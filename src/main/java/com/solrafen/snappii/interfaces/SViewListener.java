package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SView;

/**
 * Hears of a control view's value changes.
 */
public interface SViewListener {
    /**
     * A listener that takes no changes.
     */
    SViewListener DUMMY = new SViewListener() {
        @Override
        public boolean wantReceive() {
            return false;
        }

        @Override
        public void onValueChanged(SView view) {
        }
    };

    /**
     * Whether the listener takes changes now.
     */
    boolean wantReceive();

    void onValueChanged(SView view);
}
