package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.Control;

/**
 * Makes the value that a control holds.
 */
public final class SValueFactory {
    private SValueFactory() {
    }

    /**
     * An empty list value for the control.
     */
    public static SListValue getSListValue(Control control) {
        SListValue value = new SListValue();
        value.setControlId(control != null ? control.getControlId() : null);
        return value;
    }
}
