package com.solrafen.snappii.network.exceptions;

import com.solrafen.snappii.utils.Error;

import java.util.regex.Pattern;

/**
 * Reads the server's error answer, {@code <error><code>…</code><message>…</message></error>}.
 */
public final class SnappiiApiExceptionHelper {
    private SnappiiApiExceptionHelper() {
    }

    private static final Pattern ERROR_ANSWER = Pattern.compile("<error[\\s>][\\s\\S]*<code>");

    /**
     * Throws IllegalArgumentException when the answer is not the server's error answer, and
     * NumberFormatException when its code is not a number.
     */
    public static SnappiiApiException fromResponse(String response, int httpStatusCode) {
        if (response == null || !ERROR_ANSWER.matcher(response).find()) {
            throw new IllegalArgumentException("Not the server's error answer: " + response);
        }
        Error error = Error.GetErrorFromXML(response);
        return new SnappiiApiException(error.getError(), Integer.parseInt(error.getCode().trim()), httpStatusCode);
    }
}
