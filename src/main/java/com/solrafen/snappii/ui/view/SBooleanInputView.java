/*
 * Wraps a check box in a frame layout and keeps an SBooleanValue of its own. createView sets the
 * id, frame and labels before the first setValue, so that value is cloned under the right id and
 * the right label shows. A tap goes through the check listener, which updates the value, relabels
 * the button, and tells the view listener and the user input listener. setValue called from code
 * tells only the view listener.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBooleanValue;

/**
 * A yes or no input: a check box that shows the control's word for yes or for no. What the user
 * checks becomes the value.
 */
public class SBooleanInputView extends FrameLayout implements SView<SBooleanValue>, SCanBeChanged {
    private final CompoundButton button;
    private String controlId;
    private SnappiiFrame frame;
    private SBooleanValue value;
    private String yesText;
    private String noText;
    private boolean viewEnabled = true;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;

    public static SBooleanInputView createView(Context context, BooleanInput input) {
        SBooleanInputView view = new SBooleanInputView(context);
        view.setControlId(input.getControlId());
        view.setFrame(input.getFrame());
        view.yesText = input.getYesLabel();
        view.noText = input.getNoLabel();
        // This must come last: setValue clones under the control id set above and shows yesText or
        // noText, which would still be null if set after it.
        view.setValue(new SBooleanValue());
        return view;
    }

    public SBooleanInputView(Context context) {
        super(context);
        button = createButton(context);
        button.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The event is skipped when the value already matches, as when showValue sets the
                // button from setValue, so only a real tap reaches the listeners. With no value
                // stored yet, a tap changes nothing.
                if (value != null && isChecked != value.isChecked()) {
                    value.setChecked(isChecked);
                    showValue();
                    if (sViewListener.wantReceive()) {
                        sViewListener.onValueChanged(SBooleanInputView.this);
                    }
                    if (userInputListener != null) {
                        userInputListener.onUserInput();
                    }
                }
            }
        });
    }

    /**
     * The button that the user checks.
     */
    protected CompoundButton createButton(Context context) {
        return new CheckBox(context);
    }

    private void showValue() {
        button.setChecked(value.isChecked());
        // A null label, as in a view not built by createView, leaves the button with no text.
        button.setText(value.isChecked() ? yesText : noText);
    }

    @Override
    public SBooleanValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBooleanValue value) {
        // Stores what clone returns for this control's id, not the given object; a null value
        // throws here.
        this.value = (SBooleanValue) value.clone(controlId);
        showValue();
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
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
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        viewEnabled = isEnabled;
        // viewEnabled holds the app's rule, and the button's own enabled state is what stops taps.
        button.setEnabled(isEnabled);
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
        // A null listener becomes DUMMY, so sViewListener needs no null check. userInputListener
        // has no such default and is checked before each call.
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }
}
