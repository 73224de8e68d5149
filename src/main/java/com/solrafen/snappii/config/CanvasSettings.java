package com.solrafen.snappii.config;

import com.google.gson.annotations.SerializedName;

/**
 * How the app's window is laid out.
 */
public class CanvasSettings {
    @SerializedName("navigationSettings")
    private NavigationSettings navigationSettings = new NavigationSettings();

    public NavigationSettings getNavigationSettings() {
        return navigationSettings;
    }

    /**
     * How the user moves between the app's tabs.
     */
    public static class NavigationSettings {
        @SerializedName("navigationType")
        private int navigationType;

        /**
         * 0: tabs at the bottom of the window; any other value: a side menu.
         */
        public int getNavigationType() {
            return navigationType;
        }
    }
}
