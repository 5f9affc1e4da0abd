// Stand-in for Google Play services Tasks' Task: the result of an asynchronous operation.
// The stand-ins complete it with setResult/setException; listeners run on the main looper once
// it is complete.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Object lock = new Object();
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    /**
     * The result of a successful task. Like the real one, it throws if the task is not complete
     * yet, or (wrapping the cause) if it failed.
     */
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                throw new RuntimeException(exception);
            }
            return result;
        }
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (lock) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        dispatch(listener);
        return this;
    }

    /** The activity is not tracked: the listener is delivered like the one without it. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    /** Completes the task successfully; does nothing if it is already complete. */
    public void setResult(TResult value) {
        complete(value, null);
    }

    /** Completes the task with a failure; does nothing if it is already complete. */
    public void setException(Exception e) {
        complete(null, e != null ? e : new Exception("Task failed"));
    }

    /**
     * A second completion is dropped silently; the real TaskCompletionSource.setResult throws an
     * IllegalStateException instead.
     */
    private void complete(TResult value, Exception e) {
        List<OnCompleteListener<TResult>> pending;
        synchronized (lock) {
            if (complete) {
                return;
            }
            complete = true;
            result = value;
            exception = e;
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : pending) {
            dispatch(listener);
        }
    }

    private void dispatch(final OnCompleteListener<TResult> listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }
}
