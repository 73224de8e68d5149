package com.solrafen.snappii.network;

/**
 * What a request gave: the answer, or the error code, message and exception.
 */
public class SyncCallResult {
    public String validResponse;
    public int errorCode;
    public String errorMessage;
    public Exception exception;

    public boolean hasError() {
        return exception != null;
    }
}
