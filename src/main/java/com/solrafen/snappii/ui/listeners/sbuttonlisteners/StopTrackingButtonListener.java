/*
 * Stops the shared tracking session and, only when one was running, switches off the tracking
 * state of every tracking button directly on the form, then tells the user; when none was running
 * it only says that tracking is off.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.service.geotracking.TrackingSession;
import com.solrafen.snappii.ui.view.STrackingButtonViewContract;
import com.solrafen.snappii.utils.Utils;

/**
 * Ends the device's tracking and sends the places kept; the tracking buttons of the form show
 * that tracking no longer runs.
 */
public class StopTrackingButtonListener implements Executor {

    private final Context context;
    private final View parentView;

    public StopTrackingButtonListener(StopTrackingButton button, Context context, View parentView) {
        this.context = context;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        // stop returns false when there was nothing to stop, and the early return leaves every
        // button's state as it was.
        if (!TrackingSession.get().stop(context)) {
            Toast.makeText(context, Utils.getLocalString("trackingNotStarted", "Tracking is off"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (parentView instanceof ViewGroup) {
            ViewGroup form = (ViewGroup) parentView;
            // Only direct children of the form are checked, so a tracking button inside a nested
            // group keeps showing tracking as on.
            for (int i = 0; i < form.getChildCount(); i++) {
                if (form.getChildAt(i) instanceof STrackingButtonViewContract) {
                    ((STrackingButtonViewContract) form.getChildAt(i)).setTrackingActive(false);
                }
            }
        }
        Toast.makeText(context, Utils.getLocalString("trackingStopped", "Tracking stopped"), Toast.LENGTH_SHORT).show();
    }
}
