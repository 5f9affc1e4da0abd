/*
 * The loading flag is true from execute until the result is posted back. onStart runs at once on
 * the calling thread; onSuccess and then onComplete run on the main thread.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import app.startup.task.StatSubmitter;

/**
 * Runs doInBackground off the main thread and tells the listener on the main thread: onStart
 * before, then onSuccess with the result and onComplete.
 */
public abstract class AsyncProxyTask {
    public interface TaskListener {
        void onStart();

        void onSuccess(Object result);

        void onComplete();
    }

    public TaskListener listener;
    public volatile boolean loading = false;

    public abstract Object doInBackground();

    public void execute() {
        loading = true;
        if (listener != null) {
            // Runs synchronously on the thread that called execute, which is the main thread only
            // if execute is called there.
            listener.onStart();
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        StatSubmitter.getInstance().executor.submit(new Runnable() {
            @Override
            public void run() {
                // Unlike AdRequest2 there is no catch; a thrown exception ends the pool task
                // before the post, so loading stays true and the listener hears nothing.
                final Object result = doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread before the listener calls, so the listener
                        // already sees loading as false.
                        loading = false;
                        if (listener != null) {
                            listener.onSuccess(result);
                            listener.onComplete();
                        }
                    }
                });
            }
        });
    }
}
