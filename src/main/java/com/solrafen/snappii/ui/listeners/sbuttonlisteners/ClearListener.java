package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.ui.view.SCanBeCleared;

/**
 * Empties one control's view, as one of the choices that an input's tap offers.
 */
public class ClearListener implements Executor {
    private final SCanBeCleared view;

    public ClearListener(SCanBeCleared view) {
        this.view = view;
    }

    @Override
    public void execute() {
        view.clear();
    }
}
