package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

/**
 * What a control does when it is tapped.
 */
public interface Executor {
    void execute();
}
