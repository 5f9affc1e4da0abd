/*
 * Static helpers that keep app state in private preferences and files, build request headers and
 * decide when background network work should run. VIP data and the account are stored encrypted
 * with NetUtils' default key in "profile.prefs" and decrypted on read, so getVipInfo, isVip and
 * getAccount return data only after saveVipInfo has stored it. startConfigSync, isIntervalElapsed
 * and needsNetCheck gate work on time stamps and network history read through AppInfoHelper.
 * buildAuthHeaders turns the stored auth pair, package name, version code and signing-certificate
 * digest into request headers. Other helpers load the bundled default config, the cached ISP info
 * and the country code that StatManager puts into its reports.
 */
package app.stats;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.syterex.secure.vpn.R;
import app.ads.FileUtils;
import app.ads.NetUtils;
import com.syterex.secure.vpn.secure.app.config.ConfigManager;
import app.network.ConnectionInitializer;
import app.model.AuthInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Saves the whole VIP object encrypted under "vip"; if the object has an "account" key, its
     * value is also stored encrypted under "account", or as an empty string when the value is
     * empty.
     */
    public static void saveVipInfo(Context context, JSONObject vip) {
        String text = null;
        if (vip != null && vip.length() > 0) {
            if (vip.has("account")) {
                String account = vip.optString("account");
                SharedPreferences.Editor editor = context.getSharedPreferences("profile.prefs", Context.MODE_PRIVATE).edit();
                editor.putString("account", !TextUtils.isEmpty(account) ? NetUtils.encryptWithDefaultKey(account) : "");
                editor.apply();
            }
            text = NetUtils.encryptWithDefaultKey(vip.toString());
        }
        // This write also runs when vip is null or empty, storing "" so that getVipInfo then
        // returns null and isVip returns false.
        SharedPreferences.Editor editor = context.getSharedPreferences("profile.prefs", Context.MODE_PRIVATE).edit();
        editor.putString("vip", text != null ? text : "");
        editor.apply();
    }

    /**
     * True only when the decrypted VIP object holds an integer "code" equal to 0; a null context,
     * no stored record, or a missing or non-numeric code all give false.
     */
    public static boolean isVip(Context context) {
        if (context != null) {
            JSONObject vip = getVipInfo(context);
            if (vip != null && vip.length() > 0) {
                try {
                    return vip.getInt("code") == 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns null when nothing is stored or the decrypted text isn't valid JSON; the parse error
     * is dropped without logging.
     */
    public static JSONObject getVipInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("profile.prefs", Context.MODE_PRIVATE);
        String info = prefs.getString("vip", "");
        if (!TextUtils.isEmpty(info)) {
            try {
                return new JSONObject(NetUtils.decryptWithDefaultKey(info));
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Returns null when no account was stored or saveVipInfo stored it as an empty string.
     */
    public static String getAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("profile.prefs", Context.MODE_PRIVATE);
        String account = prefs.getString("account", "");
        if (!TextUtils.isEmpty(account)) {
            return NetUtils.decryptWithDefaultKey(account);
        }
        return null;
    }

    /**
     * The intent has no target component, only the action string and the integer under
     * "operation"; sendOperationBroadcast sends it with context.sendBroadcast.
     */
    public static Intent createOperationIntent(int action) {
        Intent intent = new Intent("secure_handler_operation_on_mainactivity");
        intent.putExtra("operation", action);
        return intent;
    }

    /**
     * Resolves a name inside the app's private files directory, so "cache_server_0" becomes
     * <filesDir>/cache_server_0; saveCacheServer and getIspInfo use it.
     */
    public static String getFilePath(Context context, String filename) {
        return context.getFilesDir().getAbsolutePath() + File.separator + filename;
    }

    public static void sendOperationBroadcast(Context context, int action) {
        context.sendBroadcast(AppUtils.createOperationIntent(action));
    }

    /**
     * Starts a ConnectionInitializer only when none is running, the network is available and
     * isIntervalElapsed reports at least 5 hours since the last check; otherwise the call does
     * nothing.
     */
    public static void startConfigSync(Context context, boolean init) {
        if (!ConnectionInitializer.running && NetUtils.isNetworkAvailable(context)) { //网络可用
            if (isIntervalElapsed(context, 5)) {
                new ConnectionInitializer(context, init).start();
            }
        }
    }

    /**
     * 解析连接信息
     */
    public static AuthInfo parseAuthInfo(String serialized) {
        // Expects JSON with numeric "auth_id" and "auth_token"; empty input, invalid JSON or a
        // missing key all return null rather than a partly filled AuthInfo.
        if (TextUtils.isEmpty(serialized)) {
            return null;
        }
        try {
            JSONObject info = new JSONObject(serialized);
            AuthInfo authInfo = new AuthInfo();
            authInfo.authId = info.getLong("auth_id");
            authInfo.authToken = info.getLong("auth_token");
            return authInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a string from the app's manifest meta-data; a missing key gives null, and any failure,
     * including an app with no meta-data bundle, is caught and also returns null.
     */
    public static String getMetaDataString(Context context, String key, String defValue) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData.getString(key, null);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveCacheServer(Context context, String content) {
        // Overwrites the cache_server_0 file in private storage with the given content.
        FileUtils.writeFile(AppUtils.getFilePath(context, "cache_server_0"), content);
    }

    /**
     * Determine if the check interval has expired.
     */
    public static boolean isIntervalElapsed(Context context, int hour) {
        // A stored time of 0 means no check was ever recorded, so the interval counts as elapsed;
        // otherwise NetUtils.isExpired measures the given number of hours from it, 5 when called
        // from startConfigSync.
        long lastTime = AppInfoHelper.getLastCheckTime(context);
        if (lastTime != 0) {
            return NetUtils.isExpired(lastTime, Calendar.HOUR_OF_DAY, hour);
        }
        return true;
    }

    /**
     * Returns an id that is created once and then reused: the device's ANDROID_ID if available,
     * else a value from FileUtils.nextId(). It is stored under "uuid" so later calls and
     * StatManager record ids stay the same.
     */
    public static String getUuid(Context context) {
        SharedPreferences prefs = NetUtils.getPrefs(context, null);
        String uuid = prefs.getString("uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(uuid)) {
                uuid = String.valueOf(FileUtils.nextId());
            }

            if (TextUtils.isEmpty(uuid)) {
                uuid = String.valueOf(FileUtils.nextId().longValue());
            }

            SharedPreferences.Editor editor = NetUtils.getPrefs(context, null).edit();
            editor.putString("uuid", uuid);
            editor.apply();
        }
        return uuid;
    }

    public static Map<String, String> buildAuthHeaders(Context context) {
        // Returns null for a null context; otherwise it always returns the five headers, with auth
        // id and token sent as 0 when no AuthInfo is stored.
        if (context == null) {
            return null;
        }
        // 1. read auth_id, auth_token
        AuthInfo info = AppInfoHelper.getAuthInfo(context);
        long authId = 0;
        long authToken = 0;
        if (info != null) {
            authId = info.authId;
            authToken = info.authToken;
        }
        // 2. build s-app-package
        String packageName = context.getPackageName();
        // 3. build s-app-ver-code
        int versionCode = NetUtils.getVersionCode(context);
        // 4. build s-req-token
        String xReqToken = null;
        try {
            // s-req-token is the lowercase hex MD5 of
            // "auth_id=<id>&auth_token=<token>&app_package=<pkg>&app_ver_code=<code>&app_signature=<sig>".
            // The key order and separators are part of the digest input, so changing either one
            // changes every token.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            sb.append("auth_id").append("=").append(authId).append("&");
            sb.append("auth_token").append("=").append(authToken).append("&");
            sb.append("app_package").append("=").append(packageName).append("&");
            sb.append("app_ver_code").append("=").append(versionCode).append("&");
            sb.append("app_signature").append("=");
            String signatureValue = null;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature signature = packageInfo.signatures[0];
                MessageDigest signatureDigest = MessageDigest.getInstance("MD5");
                signatureDigest.update(signature.toByteArray());
                // sig is the hex MD5 of the first signing certificate; it is not left-padded, so a
                // digest that starts with a zero nibble yields fewer than 32 characters.
                BigInteger bigInt = new BigInteger(1, signatureDigest.digest());
                signatureValue = bigInt.toString(16);
            } catch (Exception e) {
                e.printStackTrace();
                // If the package info or its signatures can't be read, a 32-character string of
                // zeros is hashed instead, so a token is still produced.
                signatureValue = "00000000000000000000000000000000";
            }
            sb.append(signatureValue);
            digest.update(sb.toString().getBytes());
            xReqToken = new BigInteger(1, digest.digest()).toString(16);
            // BigInteger.toString(16) drops leading zeros, so the token is padded back to 32 hex
            // characters; for example, a 30-character result gets "00" prepended.
            if (xReqToken.length() < 32) {
                String temp = "";
                for (int i = 0; i < (32 - xReqToken.length()); i++) {
                    temp += "0";
                }
                if (!TextUtils.isEmpty(temp)) {
                    xReqToken = temp + xReqToken;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, xReqToken stays null and s-req-token is put into the map with
            // a null value.
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("s-auth-id", String.valueOf(authId));
        headers.put("s-auth-token", String.valueOf(authToken));
        headers.put("s-app-package", packageName);
        headers.put("s-app-ver-code", String.valueOf(versionCode));
        headers.put("s-req-token", xReqToken);
        return headers;
    }

    /**
     * Prefers the code cached under "ip_api_country_code"; when the context is null or that value
     * is absent or empty, it falls back to the default locale's country, then to "unknown".
     */
    public static String getCountryCode(Context context) {
        String value = "";
        if (context != null) {
            SharedPreferences prefs = NetUtils.getPrefs(context, null);
            value = prefs.getString("ip_api_country_code", null);
        }
        if (TextUtils.isEmpty(value)) {
            value = Locale.getDefault().getCountry();
            if (TextUtils.isEmpty(value)) {
                value = "unknown";
            }
        }
        return value;
    }

    public static JSONObject getIspInfo(Context context) {
        // Parses the isp_info file from private storage; a missing or empty file or invalid JSON
        // returns null. StatManager.flushStats sends this object as the report's "network" field.
        String info = FileUtils.readFile(AppUtils.getFilePath(context, "isp_info"));
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject object = new JSONObject(info);
                return object;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void saveNetInfo(Context context) {
        // Trims the network history to its newest entry: with two or more records, only the last
        // one is re-encrypted and written under "net_info"; with zero or one record, nothing is
        // written.
        JSONArray netInfos = AppInfoHelper.getNetInfo(context);
        if (netInfos != null && netInfos.length() > 0) {
            if (netInfos.length() >= 2) {
                try { //只保存最后一条网络信息
                    JSONObject last = netInfos.getJSONObject(netInfos.length() - 1);
                    JSONArray array = new JSONArray();
                    array.put(last);
                    SharedPreferences.Editor editor = NetUtils.getPrefs(context, null).edit();
                    editor.putString("net_info", NetUtils.encryptWithDefaultKey(array.toString()));
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * No stored AuthInfo means a check is never needed; no recorded check time, or one older than
     * an hour, means a check is needed; otherwise the cached network history decides.
     */
    public static boolean needsNetCheck(Context context) {
        AuthInfo authInfo = AppInfoHelper.getAuthInfo(context);
        if (authInfo == null) {//如果没有auth-id和auth-token则不进行参测
            return false;
        }
        long lastTime = AppInfoHelper.getLastNetCheckTime(context);
        if (lastTime == 0) { //未记录时间,需要参测
            return true;
        } else if (NetUtils.isExpired(lastTime, Calendar.HOUR_OF_DAY, 1)) { //过期则刷新ip信息,需要参测
            return true;
        } else { //没有过期，则对比缓存的网络记录
            // No history forces a check, and a single record means nothing has changed. With two
            // or more records, only the first two are compared, and a different countryCode or isp
            // forces a check. An empty array or a missing key throws, which counts as no change.
            JSONArray array = AppInfoHelper.getNetInfo(context); //没有记录则重新参测
            if (array == null) {
                return true;
            }

            if (array.length() == 1) { //只有一条记录则不需要参测
                return false;
            } else {
                try { //国家代码或运营商不同则需要参测
                    JSONObject firstInfo = array.getJSONObject(0);
                    JSONObject secondInfo = array.getJSONObject(1);
                    if (!TextUtils.equals(firstInfo.getString("countryCode"), secondInfo.getString("countryCode"))) {
                        return true;
                    }
                    if (!TextUtils.equals(firstInfo.getString("isp"), secondInfo.getString("isp"))) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
    }

    /**
     * Reads the raw e_th_config resource as one string with line breaks removed, decrypts it with
     * the default key and picks one value from it. Any failure to open, read, decrypt or find a
     * key returns null.
     */
    public static String loadDefaultConfig(Context context) {
        String country = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(country)) {
            country = "unknown";
        }
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(R.raw.e_th_config);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String input = null;
        if (inputStream != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                input = stringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (input == null) {
            return null;
        }

        String decryptedInput = NetUtils.decryptWithDefaultKey(input);
        if (TextUtils.isEmpty(decryptedInput)) {
            return null;
        }

        try {
            JSONObject object;
            JSONObject destJson;
            // Uses "new_user" when that object is non-empty, else "old_user". Inside it, the entry
            // named by the locale country is used, or "default" when there is none; for example, a
            // country "DE" with no "DE" key reads destJson.default.default.
            JSONObject root = new JSONObject(decryptedInput);
            JSONObject newUser = root.optJSONObject("new_user");
            if (newUser != null && newUser.length() > 0) {
                destJson = newUser;
            } else {
                destJson = root.getJSONObject("old_user");
            }

            if (destJson.has(country)) {
                object = destJson.getJSONObject(country);
            } else {//使用默认策略
                JSONObject defaultJson = destJson.getJSONObject("default");
                object = defaultJson;
            }
            return object.getString("default");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Lists up to 50 running services and returns true when any service's package name contains
     * one of the configured vpnProcessNames substrings; with no names configured, or on any error,
     * it returns false.
     */
    public static boolean isVpnServiceRunning(Context mContext) {
        ConfigManager configManager = ConfigManager.getInstance();
        JSONArray processNames = configManager.vpnProcessNames;
        if (processNames == null || processNames.length() <= 0) {
            processNames = new JSONArray();
        }

        try {
            ActivityManager am = (ActivityManager) (mContext.getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(50);
            for (ActivityManager.RunningServiceInfo service : runningServices) {
                String processName = service.service.getPackageName();
                boolean findProcess = false;
                if (processNames.length() > 0) {
                    for (int i = 0; i < processNames.length(); i++) {
                        try {
                            if (processName.contains(processNames.getString(i))) {
                                findProcess = true;
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (findProcess) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
