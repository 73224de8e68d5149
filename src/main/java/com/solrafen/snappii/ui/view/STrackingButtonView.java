/*
 * Shows the tracking button control's button. Its activated state is read from the tracking
 * session once, at construction. Later changes arrive through setTrackingActive.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.service.geotracking.TrackingSession;
import com.solrafen.snappii.values.SImageValue;

/**
 * The button of a tracking button control: activated while the device's tracking runs.
 */
public class STrackingButtonView extends SCustomButtonView<SImageValue, Control> implements STrackingButtonViewContract {

    public STrackingButtonView(Context context, Control control) {
        super(context, control);
        setActivated(TrackingSession.get().isTracking());
    }

    @Override
    public void setTrackingActive(boolean active) {
        setActivated(active);
    }
}
