/*
 * Draws a top-to-bottom gradient background whose border colour follows the view's state. A single
 * GradientDrawable is registered for every state, and on each state change its stroke is redrawn
 * with the disabled colour when state_enabled is absent, the required colour when state_required
 * is present, or the normal colour otherwise. A disabled or required colour of 0 counts as unset
 * and falls back to the next case. The chained setters change only fields read at the next state
 * change, except setCornerRadius, which acts at once.
 */
package com.solrafen.snappii.ui.drawable;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.snappii.project_database.R;

public class GradientStateListDrawable extends StateListDrawable {

    private final GradientDrawable gradientDrawable;
    private final int borderWidth;
    private int disableColor = 0;
    private int requiredColor = 0;
    private int normalColor = 0;

    public GradientStateListDrawable(int[] backgroundColor, int borderWidth, int normalBorderColor) {
        this.borderWidth = borderWidth;
        this.normalColor = normalBorderColor;
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundColor);
        gradientDrawable.setStroke(borderWidth, normalBorderColor);
        // WILD_CARD matches any state, so this one drawable is selected whatever the state.
        addState(StateSet.WILD_CARD, gradientDrawable);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        // A view's state holds state_enabled only while the view is enabled.
        boolean isStateDisableInArray = true;
        boolean isStateRequiredInArray = false;
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                isStateDisableInArray = false;
            }
            if (state == R.attr.state_required) {
                isStateRequiredInArray = true;
            }
        }
        // Disabled wins over required: a disabled, required view with both colours set gets
        // disableColor.
        if (isStateDisableInArray && disableColor != 0) {
            setBorderColor(disableColor);
        } else if (isStateRequiredInArray && requiredColor != 0) {
            setBorderColor(requiredColor);
        } else {
            setBorderColor(normalColor);
        }
        // Border colour is set before super so the selected drawable already has the new stroke.
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Forced true so the view passes state changes here even though only one wildcard entry
        // exists.
        return true;
    }

    private void setBorderColor(int color) {
        if (gradientDrawable != null) {
            gradientDrawable.setStroke(borderWidth, color);
        }
    }

    public GradientStateListDrawable setCornerRadius(float radius) {
        gradientDrawable.setCornerRadius(radius);
        return this;
    }

    /**
     * Takes effect at the next onStateChange, not immediately.
     */
    public GradientStateListDrawable setBorderDisableColor(int disableColor) {
        this.disableColor = disableColor;
        return this;
    }

    public GradientStateListDrawable setBorderRequiredColor(int requiredColor) {
        this.requiredColor = requiredColor;
        return this;
    }
}
