package app.base.task;

import android.content.Context;

import app.stats.AppInfoHelper;
import app.stats.AppUtils;
import app.util.JsonParser;

/**
 * The network check while connected: asks for the ISP info again and keeps the latest entry.
 */
public class PreloadTask implements Runnable {
    public Context context;

    public PreloadTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        JsonParser.requestIspInfo(context);
        AppUtils.saveNetInfo(context);
        // Written last, so the check time is stored only when both steps before it return without
        // throwing.
        AppInfoHelper.saveTime(context, "net_check_time", System.currentTimeMillis());
    }
}
