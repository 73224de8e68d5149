package com.solrafen.snappii.config;

import com.google.gson.annotations.SerializedName;

/**
 * A message that the app shows in a popup now and then: on every showEvery-th start of its window.
 */
public class PopupMessageSettings {
    @SerializedName("title")
    private String title;
    @SerializedName("message")
    private String message;
    @SerializedName("showEvery")
    private int showEvery = 1;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getShowEvery() {
        return showEvery;
    }
}
