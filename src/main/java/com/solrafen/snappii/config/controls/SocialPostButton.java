package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A button that posts to a social network: the message given here, or the data source item's
 * field that "messageFieldId" names, followed by the link.
 */
public abstract class SocialPostButton extends ControlImpl {
    @SerializedName("message")
    private String message;
    @SerializedName("messageFieldId")
    private String messageFieldId;
    @SerializedName("link")
    private String link;

    public String getMessage() {
        return message;
    }

    public String getMessageFieldId() {
        return messageFieldId;
    }

    public String getLink() {
        return link;
    }
}
