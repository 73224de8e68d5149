package com.solrafen.snappii.network.exceptions;

/**
 * A call to the app's server that didn't give its answer.
 */
public class SnappiiClientException extends Exception {
    public SnappiiClientException(String message) {
        super(message);
    }

    public SnappiiClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
