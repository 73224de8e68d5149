package com.solrafen.snappii.submit.actionResult;

/**
 * What one action of a form's submit came to: whether it succeeded, the text to tell the user
 * (the server's message, or why it failed), and what a failure means for the rest: whether the
 * actions after it are to be skipped, and whether trying again later could succeed (a failure
 * that can't is dropped with its stored submit).
 */
public class ActionResult {
    private boolean success;
    private String result;
    private boolean failNextOnError;
    private boolean recoverableAfterError = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * The text to tell the user; null for none.
     */
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Whether a failure of this action skips the actions after it.
     */
    public boolean failNextOnError() {
        return failNextOnError;
    }

    public void setFailNextOnError(boolean failNextOnError) {
        this.failNextOnError = failNextOnError;
    }

    /**
     * Whether a failure of this action may succeed when it is tried again.
     */
    public boolean isRecoverableAfterError() {
        return recoverableAfterError;
    }

    public void setRecoverableAfterError(boolean recoverableAfterError) {
        this.recoverableAfterError = recoverableAfterError;
    }
}
