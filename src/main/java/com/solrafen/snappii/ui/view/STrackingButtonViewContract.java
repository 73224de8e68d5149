package com.solrafen.snappii.ui.view;

/**
 * The view of a tracking button: it shows whether the device's tracking runs.
 */
public interface STrackingButtonViewContract {
    void setTrackingActive(boolean active);
}
