package com.solrafen.snappii.ui.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

/**
 * A button's state drawable that shows its pressed state by tinting the drawable of the state with
 * the press colour, in the given mode. Normal: the drawable as it is. Pressed: tinted. Disabled: as
 * it is even when pressed (the button view fades itself).
 */
public class CustomStateListDrawable extends StateListDrawable {

    private final PorterDuff.Mode mode;
    private int pressColor;

    public CustomStateListDrawable(PorterDuff.Mode mode) {
        this.mode = mode;
    }

    public void setPressColor(int pressColor) {
        this.pressColor = pressColor;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean changed = super.onStateChange(states);
        boolean pressed = false;
        boolean enabled = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
            } else if (state == android.R.attr.state_enabled) {
                enabled = true;
            }
        }
        // The tint goes on the drawable that the state selected.
        if (pressed && enabled) {
            setColorFilter(pressColor, mode);
        } else {
            clearColorFilter();
        }
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
