package app.startup.task;

import android.content.Context;

import com.syterex.secure.vpn.secure.app.config.ConfigManager;

import app.ads.AdRequest2;
import app.stats.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The check after a tunnel starts: the ping urls are asked, and the first answer means connected.
 */
public class PingMonitor {
    public interface Listener {
        void onConnectFailed(String code, int retryDelay, String message);
    }

    public Context context;
    public JSONArray urls;
    public Listener listener;
    public HashMap<String, Boolean> completed;
    public HashMap<String, Boolean> reachable;
    public volatile boolean started = false;
    public volatile boolean stopped = false;

    public PingMonitor(Context context) {
        this.context = context;
    }

    /**
     * The remote settings for the user's country, or null to use the default ones.
     */
    public JSONObject buildPingRequest() {
        JSONObject config = ConfigManager.getInstance().getConfig();
        // The settings are keyed by country code. A missing key or no config at all gives null.
        return config == null ? null : config.optJSONObject(AppUtils.getCountryCode(context));
    }

    /**
     * One GET of a ping url; an HTTP error or no answer is a failure.
     */
    public class PingTask extends AdRequest2 {
        public final String url;

        public PingTask(String url) {
            this.url = url;
        }

        @Override
        public Object doInBackground() throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 5 s each to connect and to read, so a url that does not answer fails within about 10
            // s, not counting DNS.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            // Only the status is read; the body is never fetched.
            connection.disconnect();
            // Any status below 400 counts as an answer. Higher ones throw, which AdRequest2 turns
            // into onError.
            if (code >= 400) {
                throw new IOException(String.valueOf(code));
            }
            return code;
        }
    }
}
