package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

/**
 * A file: where it is, a local path or a URL.
 */
public class SFileValue extends SValue {
    @SerializedName("path")
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path != null ? path : "";
    }
}
