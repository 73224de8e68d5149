package com.solrafen.snappii.config.controls;

/**
 * A control that sits on a page and runs its action when tapped: the config's plain button, and
 * the kind that the app's field controls (labels, inputs) are, so that a form built at runtime
 * can make a bare control with an id and a frame and then turn it into the kind it needs.
 */
public class SnappiiButton extends ControlImpl {

    public SnappiiButton() {
    }

    /**
     * A control of another kind in the place of the given one: with its id and frame.
     */
    public SnappiiButton(SnappiiButton button) {
        setControlId(button.getControlId());
        setFrame(button.getFrame());
    }
}
