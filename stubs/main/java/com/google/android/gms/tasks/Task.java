// Stand-in for com.google.android.gms.tasks.Task of Google Play services (the real library needs
// Google Play services on the device). Only already completed tasks exist here: a result or an
// exception; listeners are called on the main looper, as with the real default executor.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /** A completed task holding its result, or the exception it failed with. */
    public static <T> Task<T> completed(final T result, final Exception exception) {
        return new Task<T>() {
            @Override
            public boolean isSuccessful() {
                return exception == null;
            }

            @Override
            public T getResult() {
                if (exception != null) {
                    throw new IllegalStateException(exception);
                }
                return result;
            }

            @Override
            public Exception getException() {
                return exception;
            }
        };
    }
}
