package com.solrafen.snappii.database.query;

/**
 * Whether an operation on a data source succeeded, and why not: the error code (one of
 * DataSourceUtils' ERROR_ codes, or the server's) and message.
 */
public class DataSourceOperationResult {
    private boolean success;
    private int errorCode;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setError(int errorCode, String errorMessage) {
        this.success = false;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return success ? "success" : "error " + errorCode + ": " + errorMessage;
    }
}
