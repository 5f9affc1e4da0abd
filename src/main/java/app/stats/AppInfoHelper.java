package app.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.ads.NetUtils;
import app.model.AuthInfo;
import app.vpn.client.core.lib.model.VipInfo;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored facts: registration, connect times, check times and switches.
 */
public class AppInfoHelper {

    /**
     * Every key here lives in the one preferences file NetUtils gives for null.
     */
    public static SharedPreferences prefs(Context context) {
        return NetUtils.getPrefs(context, null);
    }

    public static void saveTime(Context context, String key, long time) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs(context).edit().putLong(key, time).apply();
    }

    /**
     * The ids saved by the registration, or null before it.
     */
    public static AuthInfo getAuthInfo(Context context) {
        // A null or malformed stored value is left to parseAuthInfo.
        return AppUtils.parseAuthInfo(prefs(context).getString("register_info", null));
    }

    /**
     * Start of the current connection in ms; 0 while connecting, -1 when not connected.
     */
    public static long getConnectTime(Context context) {
        // An unset value reads as 0, the same as connecting.
        return prefs(context).getLong("vpn_connect_time", 0);
    }

    public static void saveConnectTime(Context context, long time) {
        saveTime(context, "vpn_connect_time", time);
    }

    public static void saveLastConnected(Context context, long time, boolean connected) {
        // Connect and disconnect times go to separate keys, so each keeps its own last value.
        saveTime(context, connected ? "vpn_last_connect_time" : "vpn_last_disconnect_time", time);
    }

    public static long getInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            // Returns 0 when the package info can't be read.
            return 0;
        }
    }

    /**
     * Installed less than a day ago.
     */
    public static boolean isNewUser(Context context) {
        // A user counts as new while isExpired says a day past the install time has not yet gone
        // by.
        return !NetUtils.isExpired(getInstallTime(context), Calendar.DATE, 1);
    }

    public static long getLastCheckTime(Context context) {
        // 0 when nothing was ever checked, which reads as a check long ago.
        return prefs(context).getLong("server_check_time", 0);
    }

    public static long getLastNetCheckTime(Context context) {
        return prefs(context).getLong("net_check_time", 0);
    }

    public static long getLastPromptTime(Context context) {
        return prefs(context).getLong("stat_prompt_time", 0);
    }

    /**
     * The ISP infos seen, oldest first (AppUtils.saveNetInfo keeps the last one).
     */
    public static JSONArray getNetInfo(Context context) {
        String info = prefs(context).getString("net_info", "");
        if (!TextUtils.isEmpty(info)) {
            try {
                // The stored text is encrypted. Only JSONException is caught here; text that isn't
                // a JSON array gives null.
                return new JSONArray(NetUtils.decryptWithDefaultKey(info));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static int getRemainingQuota(Context context) {
        // 0 when nothing is stored.
        return prefs(context).getInt("remaining_quota", 0);
    }

    public static VipInfo getVipInfo(Context context) {
        JSONObject vip = AppUtils.getVipInfo(context);
        if (vip == null) {
            return null;
        }
        VipInfo info = new VipInfo();
        // optInt gives 0 when type is missing.
        info.type = vip.optInt("type");
        return info;
    }

    /**
     * The main screen's switch for the notification with the traffic; on unless turned off.
     */
    public static boolean isSpeedNotifyEnabled(Context context) {
        return prefs(context).getBoolean("show_net_speed_notification", true);
    }

    /**
     * 400 marks a device whose registration was refused (VpnManager.isIllegal).
     */
    public static void setRegisterStatus(Context context, int code) {
        prefs(context).edit().putInt("illegal", code).apply();
    }

    public static void setPingFlag(Context context, boolean pingOk) {
        prefs(context).edit().putBoolean("ping_flag", pingOk).apply();
    }

    public static void onPingCompleted(Context context) {
        saveTime(context, "ping_time", System.currentTimeMillis());
    }

    /**
     * A freshly fetched list did not answer the pings: the next start may fetch it again.
     */
    public static void onFreshConfigPinged(Context context) {
        // Zero makes the last check look as old as possible.
        saveTime(context, "server_check_time", 0);
    }
}
