package com.solrafen.snappii.submit;

/**
 * A file of a form's values starts or ends its upload.
 */
public class UploadEvent {

    public enum Type {
        STARTED,
        FINISHED
    }

    public final Type type;
    /**
     * The file's path on the device.
     */
    public final String path;

    public UploadEvent(Type type, String path) {
        this.type = type;
        this.path = path;
    }
}
