package com.solrafen.snappii.interfaces;

import java.io.Serializable;

/**
 * Something that can hand its state over as one Serializable and take it back, as across a
 * recreation of an activity.
 */
public interface HasSerializableState {
    Serializable getState();

    /**
     * Takes back a state that getState gave.
     */
    void loadState(Serializable serializedData);
}
