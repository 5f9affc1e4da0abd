package app.startup.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.stats.AppInfoHelper;
import app.stats.StatManager;

/**
 * Sends the connection stats kept from failed uploads again and notes the time.
 */
public class StatTask implements Runnable {
    public Context context;

    public StatTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // The time is stored before the flush is posted, so it is kept even if the flush fails.
        AppInfoHelper.saveTime(context, "stat_prompt_time", System.currentTimeMillis());
        // StatManager's handler belongs to the main thread, so it is reached from there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                StatManager.getInstance().flushStats();
            }
        });
    }
}
