package com.solrafen.snappii.network.exceptions;

/**
 * The server's error codes that the app tells apart; UNKNOWN for any other.
 */
public enum SnappiiApiErrorCode {
    UNKNOWN(0),
    /** An uploaded file of rows names a column twice. */
    UPLOAD_DATA_DUPLICATE_COLUMN(1001),
    /** An uploaded file of rows lacks columns of the data source. */
    UPLOAD_DATA_NO_COLUMN(1002),
    /** An uploaded file of rows is no spreadsheet. */
    UPLOAD_DATA_INCORRECT_FILE_FORMAT(1003),
    /** An uploaded file of rows has values that don't fit their column's type. */
    UPLOAD_DATA_INCORRECT_COLUMN_FORMAT(1004);

    private final int code;

    SnappiiApiErrorCode(int code) {
        this.code = code;
    }

    public static SnappiiApiErrorCode fromCode(int code) {
        for (SnappiiApiErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return UNKNOWN;
    }
}
