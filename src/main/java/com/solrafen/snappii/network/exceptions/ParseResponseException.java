package com.solrafen.snappii.network.exceptions;

/**
 * The server's answer couldn't be read as the expected response.
 */
public class ParseResponseException extends SnappiiClientException {
    private final String responseType;

    public ParseResponseException(String responseType, String message, Throwable cause) {
        super("Can't read " + responseType + ": " + message, cause);
        this.responseType = responseType;
    }

    public String getResponseType() {
        return responseType;
    }
}
