package com.solrafen.snappii.interfaces;

/**
 * A view that reloads what it shows, as when its data source changed.
 */
public interface Refreshable {
    void refresh();
}
