package com.solrafen.snappii.common;

import com.solrafen.snappii.interfaces.AsyncHandler;

import timber.log.Timber;

/**
 * A handler that does nothing with a result and logs a failure; subclasses override what they use.
 */
public class BaseAsyncHandler<T> implements AsyncHandler<T> {
    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(Exception e) {
        Timber.e(e);
    }
}
