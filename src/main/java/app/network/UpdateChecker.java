/*
 * Queries the updates endpoint with the OS, language and country. It then broadcasts operation 101
 * carrying the parsed update info as a string, or an empty string when none was obtained. A
 * success flag is written to the stats map, and a static running flag allows one check at a time.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syterex.secure.vpn.secure.utils.net.HttpClients;

import app.ads.NetUtils;
import app.cache.ServerPool;
import app.model.UpdateResult;
import app.stats.AppUtils;
import app.util.JsonParser;

/**
 * 自动检测新版本是否发布
 */

public class UpdateChecker extends Thread {

    public Context context;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        UpdateResult updateResult = null;
        try {
            String result = HttpClients.getInstance().get(ServerPool.buildUrl(ServerPool.ApiEndpoint.Updates) +
                            "?os=Android&lang=" + NetUtils.getLanguageCode() + "&country=" + AppUtils.getCountryCode(context),
                    AppUtils.buildAuthHeaders(context));
            if (!TextUtils.isEmpty(result)) {
                updateResult = JsonParser.parseUpdateResult(result);
            }
            // The check date is stored after any GET that returns, even one with an empty body. If
            // the GET throws, the date is not stored.
            try {
                int today = NetUtils.getTodayDate();
                SharedPreferences.Editor editor = NetUtils.getPrefs(context, null).edit();
                editor.putInt("check_update_date", today);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String updates;
        // updates is empty both when the body was empty and when the request failed.
        if (null != updateResult) {
            updates = updateResult.toString();
            JsonParser.getStatParams(context).put("success", String.valueOf(true));
        } else {
            updates = "";
            JsonParser.getStatParams(context).put("success", String.valueOf(false));
        }

        Intent intent = AppUtils.createOperationIntent(101);
        // Without a context the broadcast is skipped, but running is still cleared.
        if (context != null) {
            intent.putExtra("updates", updates);
            context.sendBroadcast(intent);
        }
        running = false;
    }

    public static volatile boolean running = false;

    @Override
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        super.start();
    }
}
