package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syterex.secure.vpn.secure.utils.net.HttpClients;

import app.ads.NetUtils;
import app.cache.ServerPool;
import app.stats.AppUtils;
import app.util.JsonParser;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * 检测VIP状态
 */

public class VipStatusChecker extends Thread {

    /**
     * Held weakly so the thread does not keep the Context alive.
     */
    public WeakReference<Context> contextRef;

    public VipStatusChecker(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void run() {
        // The flag must be reset on this early return, or later starts would be refused.
        if (contextRef == null || contextRef.get() == null) {
            running = false;
            return;
        }
        final Context context = contextRef.get();
        JsonParser.getStatParams(context);

        try {
            String url = ServerPool.buildUrl(ServerPool.ApiEndpoint.VipStatus);
            Map<String, String> headers = AppUtils.buildAuthHeaders(context);
            // Adds the account header on top of the usual auth headers. The map returned by
            // buildAuthHeaders must allow changes.
            headers.put("s-req-account", AppUtils.getAccount(context));
            String response = HttpClients.getInstance().get(url, headers);
            // HttpClients answers a failed request with the url; its error (such as "401") goes
            // to the catch below, which tells an auth error from a network failure.
            if (TextUtils.equals(response, url)) {
                throw new IOException(HttpClients.lastError.get());
            }
            JSONObject responseJson = new JSONObject(response);

            int code = responseJson.getInt("code");
            // Any nonzero code clears the stored VIP info.
            if (code == 0) {
                AppUtils.saveVipInfo(context, responseJson);
            } else {
                AppUtils.saveVipInfo(context, null);
            }

            JsonParser.getStatParams(context);

            final long cur = System.currentTimeMillis();
            SharedPreferences.Editor editor = NetUtils.getPrefs(context, null).edit();
            // The time of the last successful query, written only when no exception came up.
            editor.putLong("vip_status_query_success_time", cur);
            editor.apply();
        } catch (Exception e) {
            String errMsg = e.getMessage();
            JsonParser.getStatParams(context);
            boolean authError = JsonParser.isAuthError(errMsg);
            // Only auth errors clear the VIP info. Network failures keep what is stored.
            if (authError) {
                // 抹除本地的VIP信息
                AppUtils.saveVipInfo(context, null);
            }
        }
        running = false;
        // Listeners are told on every path after the context check, even after failures.
        AppUtils.sendOperationBroadcast(context, 103);
    }

    /************************************************************************/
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
