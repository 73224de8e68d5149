package com.solrafen.snappii.ui.view;

/**
 * A button with two states: POSITIVE offers to do its action, NEGATIVE to undo it.
 */
public interface StatesSupporting {

    enum ButtonState {
        POSITIVE, NEGATIVE
    }

    void setButtonState(ButtonState buttonState);

    ButtonState getButtonState();
}
