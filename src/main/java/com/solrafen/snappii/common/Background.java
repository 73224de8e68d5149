/*
 * Runs a callable on RxJava's io scheduler and hands its outcome to an AsyncHandler on the Android
 * main thread.
 */
package com.solrafen.snappii.common;

import com.solrafen.snappii.interfaces.AsyncHandler;

import java.util.concurrent.Callable;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class Background {
    private Background() {
    }

    /**
     * Runs the work on an io thread; the handler gets its result, or its failure, on the main
     * thread.
     */
    public static <T> void run(Callable<T> work, final AsyncHandler<T> handler) {
        // The subscription is not kept, so the work cannot be cancelled from here.
        Single.fromCallable(work)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<T>() {
                    @Override
                    public void call(T result) {
                        handler.onSuccess(result);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The handler accepts only Exception, so any other Throwable, such as an
                        // Error, is wrapped in a RuntimeException.
                        handler.onError(throwable instanceof Exception ? (Exception) throwable : new RuntimeException(throwable));
                    }
                });
    }
}
