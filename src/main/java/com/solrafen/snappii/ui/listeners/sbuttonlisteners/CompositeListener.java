package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import java.util.ArrayList;
import java.util.List;

/**
 * An action made of several: they run in the order added. Subclasses may offer them to the user
 * instead, to run the one picked.
 */
public class CompositeListener implements Executor {
    private final List<Executor> listeners = new ArrayList<>();

    /**
     * Returns this, so that actions can be added in one expression.
     */
    public CompositeListener add(Executor listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * The actions added, in order.
     */
    protected List<Executor> getListeners() {
        return listeners;
    }

    @Override
    public void execute() {
        for (Executor listener : listeners) {
            listener.execute();
        }
    }
}
