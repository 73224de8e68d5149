package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A video recorded or picked by the user; the video goes to fieldId, its image to the thumbnail
 * field.
 */
public class VideoInput extends FieldControl {
    @SerializedName("thumbnailFieldId")
    private String thumbnailFieldId;

    public VideoInput() {
    }

    /**
     * A video input in the place of the given control, with its id and frame.
     */
    public VideoInput(SnappiiButton button) {
        super(button);
    }

    public String getThumbnailFieldId() {
        return thumbnailFieldId;
    }
}
