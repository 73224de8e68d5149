package com.solrafen.snappii.network.transferobjects;

import com.google.gson.annotations.SerializedName;

/**
 * A response to a community question, as the server keeps it.
 */
public class CommunityResponse {
    @SerializedName("id")
    private int id;
    @SerializedName("questionId")
    private int questionId;
    @SerializedName("text")
    private String text;
}
