package com.solrafen.snappii.network.exceptions;

/**
 * The server couldn't be reached or answered with an HTTP error; the code is the HTTP status, or
 * 0 when there was no answer.
 */
public class NetworkException extends SnappiiClientException {
    private final int code;

    public NetworkException(String message, int code) {
        super(message);
        this.code = code;
    }

    public NetworkException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
