package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SValue;

/**
 * The view of one control on a form: it shows the control's value and tells its listener when the
 * user changes it.
 */
public interface SView<T extends SValue> {
    T getValue();

    void setValue(T value);

    String getControlId();

    void setControlId(String controlId);

    SnappiiFrame getFrame();

    void setFrame(SnappiiFrame frame);

    boolean isViewEnabled();

    void setViewEnabled(boolean isEnabled);

    boolean isVisible();

    void setVisible(boolean isVisible);

    void setSViewListener(SViewListener listener);
}
