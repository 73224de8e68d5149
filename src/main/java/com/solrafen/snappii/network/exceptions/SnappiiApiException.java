package com.solrafen.snappii.network.exceptions;

/**
 * The server refused a call and said why: its error code and message.
 */
public class SnappiiApiException extends SnappiiClientException {
    private final int snappiiCode;

    public SnappiiApiException(String message, int snappiiCode, int httpStatusCode) {
        super(message);
        this.snappiiCode = snappiiCode;
    }

    public int getSnappiiCode() {
        return snappiiCode;
    }

    /**
     * The server's code as one that the app tells apart.
     */
    public SnappiiApiErrorCode getSnappiiApiErrorCode() {
        return SnappiiApiErrorCode.fromCode(snappiiCode);
    }

}
