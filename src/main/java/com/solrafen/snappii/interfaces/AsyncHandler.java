package com.solrafen.snappii.interfaces;

/**
 * Told the result of work done in the background, or why it failed.
 */
public interface AsyncHandler<T> {
    void onSuccess(T result);

    void onError(Exception e);
}
