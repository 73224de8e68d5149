package com.solrafen.snappii.network.transferobjects;

import com.google.gson.annotations.SerializedName;

/**
 * A question that a user asked the app's community, as the server keeps it.
 */
public class CommunityQuestion {
    @SerializedName("id")
    private int id;
    @SerializedName("text")
    private String text;
}
