package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SView;

/**
 * A control view whose label is another view that follows it (shown and enabled with it).
 */
public interface HasLinkedLabel {
    void setLinkedLabel(SView linkedLabel);
}
