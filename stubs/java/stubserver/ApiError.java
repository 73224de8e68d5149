package stubserver;

/**
 * Part of the server replacement: a refusal, sent as the protocol's XML error with an HTTP status.
 */
class ApiError extends RuntimeException {
    static final int UNKNOWN_COMMAND = 1;
    static final int UNKNOWN_APP = 2;
    static final int UNKNOWN_USER = 3;
    static final int UNKNOWN_DATA_SOURCE = 4;
    static final int BAD_PARAMETER = 5;
    static final int UNKNOWN_FILE = 6;

    final int httpStatus;
    final int code;

    ApiError(int httpStatus, int code, String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.code = code;
    }
}
