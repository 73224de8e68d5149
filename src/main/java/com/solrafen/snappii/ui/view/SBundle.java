package com.solrafen.snappii.ui.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * A result that another app's activity will give to a control: the control that waits for it, and
 * once it came, its result code and data.
 */
public class SBundle {
    private final String controlId;
    private int resultCode;
    private Intent data;
    private boolean answered;
    private final Bundle bundle = new Bundle();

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

    /**
     * What the control that asked for the result keeps with it, to read when the result comes.
     */
    public Bundle getBundle() {
        return bundle;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }
}
