package com.solrafen.snappii.interfaces;

/**
 * A view whose rows an action changed on the server: it loads and shows them again.
 */
public interface InvalidateListener {
    void onInvalidate();
}
