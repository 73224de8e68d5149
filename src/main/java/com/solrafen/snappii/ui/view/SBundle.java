package com.solrafen.snappii.ui.view;

import android.content.Intent;

/**
 * A result that another app's activity will give to a control: the control that waits for it, and
 * once it came, its result code and data.
 */
public class SBundle {
    private final String controlId;
    private int resultCode;
    private Intent data;
    private boolean answered;

    public SBundle(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
        answered = true;
    }

    /**
     * Whether the result came.
     */
    public boolean isAnswered() {
        return answered;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }
}
