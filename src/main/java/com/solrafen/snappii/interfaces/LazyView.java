package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

/**
 * A control view whose value comes later, as from the server.
 */
public interface LazyView {

    interface LazyValueCallback {
        void onValueReceived(SValue value);
    }

    void getLazyValue(LazyValueCallback callback);
}
