package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.controls.Control;

/**
 * Texts for the log.
 */
public final class LogUtils {
    private LogUtils() {
    }

    /**
     * The control's kind, id and name, as "SubmitButton id=btn_send name=Send"; "no control" for
     * null.
     */
    public static String makeLogInfoForControl(Control control) {
        if (control == null) {
            return "no control";
        }
        return control.getClass().getSimpleName() + " id=" + control.getControlId() + " name=" + control.getName();
    }
}
