package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A button that moves in the window: back to the form that opened the one it is on, or home to the
 * tab's own form.
 */
public class NavigationButton extends SnappiiButton {
    /**
     * Where the button goes.
     */
    public enum NavigationType {
        @SerializedName("back")
        BACK,
        @SerializedName("home")
        HOME
    }

    @SerializedName("navigationType")
    private NavigationType navigationType = NavigationType.BACK;

    public NavigationType getNavigationType() {
        return navigationType;
    }
}
