package com.solrafen.snappii.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Reads the server's plain JSON answers.
 */
public final class JsonResponseParser {
    private JsonResponseParser() {
    }

    /**
     * Whether the answer to an added review holds the review that the server kept.
     */
    public static boolean isAddReviewSuccess(String response) {
        try {
            JsonElement answer = JsonParser.parseString(String.valueOf(response));
            return answer.isJsonObject() && answer.getAsJsonObject().has("review");
        } catch (JsonParseException e) {
            return false;
        }
    }
}
