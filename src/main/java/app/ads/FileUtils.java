package app.ads;

import android.net.Uri;
import android.text.TextUtils;

import com.signallab.lib.SignalService;
import com.syterex.secure.vpn.secure.app.MainApp;

import app.stats.AppUtils;

import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {

    /**
     * The whole file as text, or null when it is not a file.
     */
    public static String readFile(String path) {
        StringBuilder text = NetUtils.readFileLines(path, "UTF-8");
        return text == null ? null : text.toString();
    }

    public static boolean writeFile(String path, String text) {
        return NetUtils.writeFile(path, text, false);
    }

    /**
     * A random positive id.
     */
    public static Long nextId() {
        // Masking the sign bit gives 0 to Long.MAX_VALUE. The single zero case becomes 1, so the
        // id is always at least 1.
        long id = new SecureRandom().nextLong() & Long.MAX_VALUE;
        return id == 0 ? 1L : id;
    }

    /**
     * Reads an install referrer such as "utm_source=invite&source=app&uid=42" into its parameters;
     * null for an empty referrer.
     */
    public static Map<String, String> parseReferrer(String referrer) {
        if (TextUtils.isEmpty(referrer)) {
            return null;
        }
        // The referrer is decoded once and put after a dummy scheme and host so Uri reads it as a
        // query. For example, "utm_source=invite%26uid%3D42" gives utm_source=invite and uid=42.
        Uri uri = Uri.parse("referrer://r?" + Uri.decode(referrer));
        Map<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            // When a name appears twice, only its first value is kept.
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

    public static boolean isIspFileExisted() {
        MainApp app = MainApp.instance;
        return app != null && NetUtils.isFileExists(AppUtils.getFilePath(app, "isp_info"));
    }

    /**
     * True when a tunnel interface is up while this app's own VPN is not running.
     */
    public static boolean isOtherVpnRunning() {
        // This app's own tunnel does not count as another VPN.
        if (SignalService.isConnected()) {
            return false;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                if (ni.isUp() && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("pptp"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure while listing the interfaces ends in false.
            e.printStackTrace();
        }
        return false;
    }
}
