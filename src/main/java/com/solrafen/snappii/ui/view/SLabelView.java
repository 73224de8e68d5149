package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

/**
 * A label's text on a form, in the label's colour, size and alignment (the app theme's text colour
 * and 16sp where the label names none). A button that the label is the caption of shows, hides and
 * enables it with itself.
 */
public class SLabelView extends TextView implements SView<SValue> {
    private String controlId;
    private SnappiiFrame frame;
    private SValue value;

    public SLabelView(Context context, Label label) {
        super(context);
        controlId = label.getControlId();
        frame = label.getFrame();
        setText(label.getText());
        if (label.getFontSize() > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) label.getFontSize());
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        setTextColor(label.getColor() != null ? label.getColor().getValue() : SnappiiApplication.getAppTheme().getForegroundColor());
        if ("center".equals(label.getTextAlignment())) {
            setGravity(Gravity.CENTER_HORIZONTAL);
        } else if ("right".equals(label.getTextAlignment())) {
            setGravity(Gravity.END);
        } else {
            setGravity(Gravity.START);
        }
    }

    @Override
    public SValue getValue() {
        return value;
    }

    /**
     * Shows the value's text.
     */
    @Override
    public void setValue(SValue value) {
        this.value = value;
        setText(value != null ? value.getTextValue() : null);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // the user doesn't change a label
    }
}
