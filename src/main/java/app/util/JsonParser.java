package app.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.syterex.secure.vpn.secure.app.config.ConfigManager;
import com.syterex.secure.vpn.secure.utils.net.HttpClients;

import app.ads.FileUtils;
import app.ads.NetUtils;
import app.cache.ServerPool;
import app.config.ServerConfig;
import app.model.UpdateResult;
import app.stats.AppInfoHelper;
import app.stats.AppUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reading and asking for the API's JSON, and the parameters of stat events.
 */
public class JsonParser {

    /**
     * The parameters every stat event carries.
     */
    public static Map<String, String> getStatParams(Context context) {
        // A new map on each call, so a caller may add its own keys without touching another
        // event's parameters.
        Map<String, String> params = new HashMap<>();
        params.put("country", AppUtils.getCountryCode(context));
        params.put("net_type", NetUtils.getNetworkType(context));
        params.put("ver_code", String.valueOf(NetUtils.getVersionCode(context)));
        return params;
    }

    /**
     * Null when the text is not a server config. Its "config" section becomes the remote settings.
     */
    public static ServerConfig parseServerConfig(String json) {
        try {
            // Text that is not valid JSON for ServerConfig throws and ends in the catch, so any
            // parse failure gives null.
            ServerConfig config = new Gson().fromJson(json, ServerConfig.class);
            if (config != null && config.config != null) {
                // The remote settings are applied here, before any caller checks the server list,
                // so they stay applied even when fetchServerConfig then returns null.
                ConfigManager.getInstance().update(new JSONObject(config.config.toString()));
            }
            return config;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks v2/server/ for the server list; a list that parses is cached as cache_server_0. A failed
     * request gives no config.
     */
    public static ServerConfig fetchServerConfig(Context context, boolean force) {
        String response;
        try {
            response = HttpClients.getInstance().get(ServerPool.buildUrl(ServerPool.ApiEndpoint.Servers),
                    AppUtils.buildAuthHeaders(context));
        } catch (Exception e) {
            return null;
        }
        ServerConfig config = parseServerConfig(response);
        // A config without a server list is neither cached nor stamped, so the earlier cache and
        // server_check_time stay as they were.
        if (config == null || config.servers == null) {
            return null;
        }
        // The raw response is stored rather than the parsed object, so the cache reads back
        // through parseServerConfig.
        AppUtils.saveCacheServer(context, response);
        AppInfoHelper.saveTime(context, "server_check_time", System.currentTimeMillis());
        return config;
    }

    /**
     * Asks v2/scan/ for the ISP of this network; keeps it in the file isp_info, its country as
     * ip_api_country_code and adds it to the net infos.
     */
    public static void requestIspInfo(Context context) {
        try {
            String response = HttpClients.getInstance().get(ServerPool.buildUrl(ServerPool.ApiEndpoint.Scan),
                    AppUtils.buildAuthHeaders(context));
            // Parsed before anything is written, so a response that is not a JSON object leaves
            // isp_info, the net infos and the country untouched.
            JSONObject info = new JSONObject(response);
            FileUtils.writeFile(AppUtils.getFilePath(context, "isp_info"), response);
            JSONArray netInfo = AppInfoHelper.getNetInfo(context);
            if (netInfo == null) {
                netInfo = new JSONArray();
            }
            // Every call appends one entry; nothing here replaces or removes an earlier one.
            netInfo.put(info);
            // A response without countryCode stores the empty string, which replaces any country
            // saved before.
            NetUtils.getPrefs(context, null).edit()
                    .putString("ip_api_country_code", info.optString("countryCode"))
                    .putString("net_info", NetUtils.encryptWithDefaultKey(netInfo.toString()))
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static UpdateResult parseUpdateResult(String json) {
        try {
            UpdateResult result = new Gson().fromJson(json, UpdateResult.class);
            // A missing versionCode reads as 0, so it counts as no update, as does any value of 0
            // or below.
            return result != null && result.versionCode > 0 ? result : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * HttpClients raises the codes 400 and 401 for refused auth.
     */
    public static boolean isAuthError(String message) {
        // TextUtils.equals accepts null, so a null message is not an auth error.
        return TextUtils.equals(message, "400") || TextUtils.equals(message, "401");
    }

    /**
     * The HTTP code an error carries as its message, else -1.
     */
    public static int getErrorCode(Exception e) {
        try {
            // A null or non-numeric message makes parseInt throw NumberFormatException, which
            // gives -1.
            return Integer.parseInt(e.getMessage());
        } catch (Exception notCode) {
            return -1;
        }
    }

    public static String getErrorMessage(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    public static void reportError(Context context, int code, String message) {
        Bundle params = new Bundle();
        params.putInt("code", code);
        params.putString("message", message);
        FirebaseAnalytics.getInstance(context).logEvent("api_error", params);
    }

    /**
     * The average speed of a connection, e.g. "12.5 KB/s".
     */
    public static String formatSpeed(int seconds, long bytes) {
        // Float division: 12800 bytes over 1 second give "12.5 KB/s". Zero seconds give Infinity
        // or NaN in the text rather than an exception.
        return String.format(Locale.US, "%.1f KB/s", bytes / 1024f / seconds);
    }
}
