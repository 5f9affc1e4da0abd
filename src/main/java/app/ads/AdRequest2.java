/*
 * Runs doInBackground on the shared pool of StatSubmitter, then posts the outcome to the main
 * looper: a normal return goes to onSuccess with the returned value, and any Exception goes to
 * onError. The callback field is read only when the posted runnable runs, so it may be set or
 * cleared after execute.
 */
package app.ads;

import android.os.Handler;
import android.os.Looper;

import app.startup.task.StatSubmitter;

/**
 * A request run off the main thread; its callback hears of the result on the main thread.
 */
public abstract class AdRequest2 {
    public interface AdCallback {
        void onSuccess(Object result);

        void onError();

        void onCancel();
    }

    public AdCallback callback;

    public abstract Object doInBackground() throws Exception;

    public void execute() {
        // The handler is bound to the main looper, so execute may be called from any thread and
        // the callback still runs on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        StatSubmitter.getInstance().executor.submit(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                boolean success = false;
                try {
                    result = doInBackground();
                    // Set only after doInBackground returns, so a null return still counts as
                    // success.
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Object value = result;
                final boolean ok = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A cleared callback drops the result without any call.
                        if (callback == null) {
                            return;
                        }
                        if (ok) {
                            callback.onSuccess(value);
                        } else {
                            callback.onError();
                        }
                    }
                });
            }
        });
    }
}
