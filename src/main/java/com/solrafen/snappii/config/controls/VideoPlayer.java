package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * Plays the video of a data source row: the fields of the video and of its image.
 */
public class VideoPlayer extends ControlImpl {
    @SerializedName("mediaFieldId")
    private String mediaFieldId;
    @SerializedName("thumbnailFieldId")
    private String thumbnailFieldId;

    public String getMediaFieldId() {
        return mediaFieldId;
    }

    public String getThumbnailFieldId() {
        return thumbnailFieldId;
    }
}
