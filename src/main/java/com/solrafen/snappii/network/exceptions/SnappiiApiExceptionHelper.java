package com.solrafen.snappii.network.exceptions;

import com.solrafen.snappii.utils.Error;

/**
 * Reads the server's error answer, {@code <error><code>…</code><message>…</message></error>}.
 */
public final class SnappiiApiExceptionHelper {
    private SnappiiApiExceptionHelper() {
    }

    /**
     * Throws NumberFormatException when the answer has no numeric error code.
     */
    public static SnappiiApiException fromResponse(String response, int httpStatusCode) {
        Error error = Error.GetErrorFromXML(response);
        return new SnappiiApiException(error.getError(), Integer.parseInt(error.getCode().trim()), httpStatusCode);
    }
}
