package com.solrafen.snappii.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class QRCodeUtils {
    private QRCodeUtils() {
    }

    /**
     * The field's value as text; null when the object has no such field or it is null.
     */
    public static String getFieldByName(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
