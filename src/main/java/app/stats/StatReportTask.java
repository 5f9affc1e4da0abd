/*
 * Posts connection statistics as JSON to the stat endpoint on whatever thread runs it. A "status"
 * of "ok" removes the stored "connections" entry from "stat.prefs"; any other status or any
 * exception saves this report's connections back through StatManager. The context is held weakly,
 * so it may be null by the time headers are built or connections are saved.
 */
package app.stats;

import android.content.Context;
import android.content.SharedPreferences;

import app.cache.ServerPool;

import com.syterex.secure.vpn.secure.utils.net.HttpClients;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class StatReportTask implements Runnable {
    public WeakReference<Context> contextRef;
    public JSONObject stats;

    public static volatile boolean running;

    public StatReportTask(Context context, JSONObject stats) {
        contextRef = new WeakReference<>(context);
        this.stats = stats;
    }

    @Override
    public void run() {
        try {
            // Set on entry and cleared after the catch, so it stays false again after both success
            // and a caught failure.
            running = true;
            String postUrl = ServerPool.buildUrl(ServerPool.ApiEndpoint.Stat_Connection);
            Context context = contextRef.get();
            HttpClients httpClients = HttpClients.getInstance();
            String resStr = httpClients.postJson(postUrl, AppUtils.buildAuthHeaders(context), stats);
            JSONObject res = new JSONObject(resStr);
            // A reply without "status" throws here, which takes the catch path and saves the
            // connections.
            String status = res.getString("status");
            if (status.equals("ok")) {
                // success: drop the stored connections
                StatManager.getInstance();
                Context current = contextRef.get();
                if (current != null) {
                    SharedPreferences.Editor editor = current.getSharedPreferences("stat.prefs", Context.MODE_PRIVATE).edit();
                    editor.remove("connections");
                    editor.apply();
                }
            } else {
                // optJSONArray gives null when "connections" is missing or is not an array.
                StatManager.getInstance().saveConnections(contextRef.get(), stats.optJSONArray("connections"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            StatManager.getInstance().saveConnections(contextRef.get(), stats.optJSONArray("connections"));
        }
        running = false;
    }
}
