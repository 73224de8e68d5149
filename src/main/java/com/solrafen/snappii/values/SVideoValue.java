package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

/**
 * A video file and the image that stands for it.
 */
public class SVideoValue extends SFileValue {
    @SerializedName("thumbnail")
    private String thumbnail;

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
