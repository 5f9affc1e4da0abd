/*
 * Static helpers for a client that picks servers from a ServerConfig, plus file, crypto, network
 * and device utilities. Server lists are filtered by their vip flag, grouped by name and then by
 * label (or name when the label is empty), and cut down through limitEachGroup, selectTop and
 * randomSample or sorted with ServerComparator. getPingResults turns the sampled servers into
 * PingResult entries, and applyPingResult later copies a result back onto the ServerInfo whose
 * host matches. The only shared state is the platform's SharedPreferences and the MainApp.instance
 * reference; the class keeps no fields of its own.
 */
package app.ads;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.syterex.secure.vpn.R;

import com.syterex.secure.vpn.secure.app.MainApp;

import app.stats.AppInfoHelper;
import app.stats.AppUtils;
import app.config.ServerConfig;
import app.net.RequestUrl;
import app.model.AppInfo;
import app.ping.PingResult;
import app.vpn.model.ServerInfo;
import app.vpn.model.ServerItem;
import app.vpn.sort.ItemComparator;
import app.vpn.sort.ServerComparator;
import app.util.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static methods, so nothing here needs an instance or any setup before a call.
 */
public class NetUtils {

    /**
     * 得到最合适的服务器列表，规则如下：
     * 1。只保留vip属性与isVip相同的服务器
     * 2。每个名称、label相同的服务器排序后取出第一个
     * 3。上面规则产生的服务器列表再排序
     */
    public static List<ServerInfo> selectBestServers(List<ServerInfo> serverList, long timeelapse, boolean isVip) {
        // Step one keeps only servers whose vip flag equals isVip; later steps group and sort this
        // filtered copy, so the caller's list is never reordered here.
        ArrayList<ServerInfo> arrayList = new ArrayList<>();
        for (ServerInfo si : serverList) {
            if (si.vip == isVip) {
                arrayList.add(si);
                Log.e("kkkkkkkkkkkkkkk", ".......arrayList.size()...." + arrayList.size());
            }
        }
        // 按照名称、label分组
        Map<String, Map<String, List<ServerInfo>>> grouped = new HashMap<>();
        for (ServerInfo si : arrayList) {
            // Builds the same two-level map as groupByNameAndLabel: outer key is the name, inner
            // key is the label, or the name again when the label is empty. For example {name "A",
            // label ""} and {name "A", label "x"} land in grouped["A"]["A"] and grouped["A"]["x"].
            Map<String, List<ServerInfo>> innerMap = grouped.get(si.name);
            if (innerMap == null) {
                innerMap = new HashMap();
            }
            String key = TextUtils.isEmpty(si.label) ? si.name : si.label;
            List<ServerInfo> serverInfos = innerMap.get(key);
            if (serverInfos == null) {
                serverInfos = new ArrayList<>();
            }
            serverInfos.add(si);
            innerMap.put(key, serverInfos);
            grouped.put(si.name, innerMap);
        }
        // 从每个组中取出排序后的第一个
        arrayList.clear();
        for (String name : grouped.keySet()) {
            Map<String, List<ServerInfo>> record = grouped.get(name);
            for (String label : record.keySet()) {
                List<ServerInfo> list = record.get(label);
                // Each inner list has at least one entry because lists are only created when a
                // server is added, so get(0) after sorting is the best server of that name and
                // label by ServerComparator(timeelapse).
                Collections.sort(list, new ServerComparator(timeelapse));
                arrayList.add(list.get(0));
            }
        }
        // 按照规则进行排序
        Collections.sort(arrayList, new ServerComparator(timeelapse));
        return arrayList;
    }

    /**
     * 只保留vip属性与isVip相同的服务器，包装后排序
     */
    public static List<ServerItem> wrapAndSortServers(List<ServerInfo> arrayList, boolean isVip) {
        // Wraps each server with a matching vip flag in a new ServerItem whose info points to the
        // same ServerInfo, then orders the items with ItemComparator.
        List<ServerItem> serverItemList = new ArrayList<>();
        for (ServerInfo si : arrayList) {
            if (si.vip == isVip) {
                ServerItem item = new ServerItem();
                item.info = si;
                serverItemList.add(item);
            }
        }
        Collections.sort(serverItemList, new ItemComparator());
        return serverItemList;
    }

    /**
     * 每个组最多取maxCount个服务器
     */
    public static List<ServerInfo> limitEachGroup(Map<String, Map<String, List<ServerInfo>>> record, int maxCount) {
        // Gathers up to maxCount servers from every name and label group. The result follows
        // HashMap iteration order and is not sorted.
        List<ServerInfo> arrayList = new ArrayList<>();
        for (String name : record.keySet()) {
            Map<String, List<ServerInfo>> serverInfoList = record.get(name);
            for (String label : serverInfoList.keySet()) {
                List<ServerInfo> sis = serverInfoList.get(label);
                // selectTop returns null for an empty group and may return a random subset when
                // the group is larger than maxCount, so the same input can give different picks on
                // each call.
                List<ServerInfo> sinfos = selectTop(sis, maxCount);
                if (sinfos != null && sinfos.size() > 0) {
                    arrayList.addAll(sinfos);
                }
            }
        }
        return arrayList;
    }

    /**
     * 处理ping结果
     *
     * @param pr ping结果
     * @param si 服务器ServerInfo
     * @return 成功应用了ping的结果返回true，否则返回false
     */
    public static boolean applyPingResult(PingResult pr, ServerInfo si) {
        // A result only applies to the server with the same host. A mismatch changes nothing and
        // returns false, so callers can offer one result to many servers.
        if (!TextUtils.equals(pr.host, si.host)) {
            return false;
        }
        // 让显示给用户的delay与真实的delay在一定范围内
        int fakeDelay = pr.delay;
        // A negative delay is copied unchanged to both fields. Otherwise up to max(10, delay/10)
        // is added: delay 200 gives a bound of 20, so the shown value falls in 200 to 219 after
        // the int cast; delay 50 gives a bound of 10, so 50 to 59.
        if (pr.delay >= 0) {
            fakeDelay = (int) (pr.delay + (Math.max(10, pr.delay / 10)) * Math.random());
        }
        // delay keeps the measured value and displayDelay keeps the padded one.
        si.delay = pr.delay;
        si.displayDelay = fakeDelay;
        return true;
    }

    /**
     * 判断PingResult的list里面是不是有真实的ping延迟，假如大于0就表示存在
     */
    public static boolean anyHasDelay(List<PingResult> list) {
        // Only a delay above zero counts, so a list of zero or negative delays, an empty list and
        // null all give false.
        if (list != null && list.size() > 0) {
            for (PingResult pr : list) {
                if (pr.delay > 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when the config or the requested server list is missing;
     * getFirstItem relies on that null check.
     */
    public static List<ServerItem> getItemsByGroup(ServerConfig config, boolean isVip) {
        if (config == null) {
            return null;
        }
        if (isVip) {
            if (config.vip != null && config.vip.servers != null) {
                return NetUtils.wrapAndSortServers(config.vip.servers, true);
            }
        } else {
            if (config.servers != null) {
                return NetUtils.wrapAndSortServers(config.servers, false);
            }
        }
        return null;
    }

    /**
     * si and config must be non-null. A vip server whose config has no vip list falls through to
     * config.servers, but filterRelatedServers still matches on the vip flag, so any server kept
     * from that list has the same vip value as si.
     */
    public static List<ServerInfo> getRelatedServers(ServerInfo si, ServerConfig config) {
        if (si.vip) {
            if (config.vip != null && config.vip.servers != null) {
                return filterRelatedServers(si, config.vip.servers);
            }
        }
        if (config.servers != null) {
            return filterRelatedServers(si, config.servers);
        }
        return new ArrayList<>();
    }

    /**
     * Unboxes each element in list order. A null or empty list gives null, and a null element
     * inside the list throws when it is unboxed.
     */
    public static int[] toIntArray(List<Integer> list) {
        if (list != null && list.size() > 0) {
            int ports[] = new int[list.size()];
            int index = 0;
            for (int port : list) {
                ports[index++] = port;
            }
            return ports;
        }
        return null;
    }

    /**
     * 从arrayList中随机返回count个元素
     */
    public static ServerInfo[] randomSample(List<ServerInfo> arrayList, int count) {
        // An empty input gives null. A count larger than the list is cut to the list size, and a
        // count equal to the size returns every element in list order with no shuffling.
        if (arrayList.size() <= 0) {
            return null;
        }
        ServerInfo[] array = new ServerInfo[arrayList.size()];
        if (count > array.length) {
            count = array.length;
        }
        if (count == array.length) {
            return arrayList.toArray(new ServerInfo[array.length]);
        }
        // Copies into a working array so the swaps below do not touch the caller's list.
        for (int i = 0; i < array.length; i++) {
            array[i] = arrayList.get(i);
        }
        ServerInfo[] resArr = new ServerInfo[count];
        Random r = new Random();
        int pointer = array.length - 1;
        // Partial Fisher-Yates: pick an index in [0, pointer], take it, then move the last
        // unpicked element into the hole so nothing is picked twice. With 4 items and count 2, the
        // first index falls in 0..3; if it is 1, then array[1] becomes array[3] and the next index
        // falls in 0..2.
        for (int i = 0; i < count; i++) {
            // The remainder's magnitude is below pointer + 1 even when nextInt is negative, so
            // Math.abs keeps the index in range.
            int index = Math.abs(r.nextInt() % (pointer + 1));
            resArr[i] = array[index];
            array[index] = array[pointer--];
        }
        return resArr;
    }

    /**
     * 按照名称、label分组
     */
    public static Map<String, Map<String, List<ServerInfo>>> groupByNameAndLabel(List<ServerInfo> sis) {
        // Outer key is the server name and inner key is the label, or the name when the label is
        // empty; servers keep their input order inside each inner list. sis must be non-null.
        Map<String, Map<String, List<ServerInfo>>> record = new HashMap<>();
        for (ServerInfo si : sis) {
            Map<String, List<ServerInfo>> locations = record.get(si.name);
            if (locations == null) {
                locations = new HashMap<>();
            }
            List<ServerInfo> sinfos = locations.get(TextUtils.isEmpty(si.label) ? si.name : si.label);
            if (sinfos == null) {
                sinfos = new ArrayList<>();
            }
            sinfos.add(si);
            locations.put(TextUtils.isEmpty(si.label) ? si.name : si.label, sinfos);
            record.put(si.name, locations);
        }
        return record;
    }

    /**
     * 获取端口列表
     *
     * @param config
     * @param isVip  true表示获取的是vip的端口, false表示获取的是普通服务器的
     */
    public static int[] getPorts(ServerConfig config, boolean isVip) {
        // Null config, or a missing port block for the requested tier, gives null; a present but
        // empty port list also gives null through toIntArray.
        if (config == null) {
            return null;
        }
        if (isVip) {
            if (config.vip != null && config.vip.portInfo != null) {
                return NetUtils.toIntArray(config.vip.portInfo.ports);
            }
        } else {
            if (config.portInfo != null) {
                return NetUtils.toIntArray(config.portInfo.ports);
            }
        }
        return null;
    }

    /**
     * 每个名称、label分组最多取5个服务器，生成要ping的列表
     *
     * @param config
     * @param isVip  true表示使用vip服务器列表
     */
    public static List<PingResult> getPingResults(ServerConfig config, boolean isVip) {
        // For the regular tier config.servers must be non-null; for vip a missing vip block gives
        // an empty list, but a vip block with a null server list is still passed on to grouping.
        List<ServerInfo> servers = new ArrayList<>();
        // 每个分组最多ping 5个服务器
        if (!isVip) {
            // Each name and label group is capped at 5 servers, chosen by selectTop, which prefers
            // servers marked available.
            servers.addAll(NetUtils.limitEachGroup(groupByNameAndLabel(config.servers), 5));
        } else {
            if (config.vip != null) {
                servers.addAll(NetUtils.limitEachGroup(groupByNameAndLabel(config.vip.servers), 5));
            }
        }
        List<PingResult> list = new ArrayList<>();
        for (ServerInfo si : servers) {
            // Each PingResult carries only host and port; applyPingResult later matches it back to
            // a server by host.
            list.add(new PingResult(si.host, si.port));
        }
        return list;
    }

    public static boolean ensureParentDir(String filepath) {
        // Reduces the path to its parent by cutting at the last separator, so "/data/x/f.txt"
        // becomes "/data/x". A path with no separator, or one whose only separator is at the start
        // such as "/f.txt", leaves an empty string and returns false.
        if (!TextUtils.isEmpty(filepath)) {
            int lastIndex = filepath.lastIndexOf(File.separator);
            if (lastIndex == -1) {
                filepath = "";
            } else {
                filepath = filepath.substring(0, lastIndex);
            }
        }
        if (TextUtils.isEmpty(filepath)) {
            return false;
        }
        File folder = new File(filepath);
        // If a regular file already has the parent's name, mkdirs fails and false is returned.
        if (!folder.exists() || !folder.isDirectory()) {
            boolean isSuccess = folder.mkdirs();
            return isSuccess;
        }
        return true;
    }

    /**
     * 判断是否存在数据传送
     */
    public static boolean isModifyingMethod(String requestMethod) {
        // Case-sensitive: only the exact strings GET and HEAD count as read-only, so "get" is
        // treated as modifying. A null method throws.
        return !requestMethod.equals("GET") && !requestMethod.equals("HEAD");
    }

    public static StringBuilder readFileLines(String filePath, String encoding) {
        File file = new File(filePath);
        StringBuilder builder = new StringBuilder("");
        // Returns null, not an empty builder, when the path is not a regular file, so directories
        // and missing files look the same to callers.
        if (!file.isFile()) {
            return null;
        }
        InputStreamReader read;
        BufferedReader reader;
        try {
            // An unsupported encoding or a file that cannot be opened is rethrown as an unchecked
            // RuntimeException.
            read = new InputStreamReader(
                    new FileInputStream(file), encoding);
            reader = new BufferedReader(read);
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        }
        try {
            String lineTxt;
            boolean firstLine = true;
            // readLine drops each line's own terminator; lines are rejoined with CRLF and no
            // terminator after the last one, so "a\nb\n" comes back as "a\r\nb".
            while ((lineTxt = reader.readLine()) != null) {
                if (!firstLine) {
                    builder.append("\r\n");
                }
                firstLine = false;
                builder.append(lineTxt);
            }
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                throw new RuntimeException("IOException occurred. ", e);
            }
        }
        return builder;
    }

    /**
     * 拼接base和query从而获取请求的URL
     */
    public static String buildUrl(RequestUrl requestUrl) {
        // Only a null query is skipped; an empty query still appends "?", giving "base?".
        String url = requestUrl.getBase();
        String query = requestUrl.getQuery();
        if (query != null) {
            url += "?" + query;
        }
        return url;
    }

    public static void showView(View view) {
        // Null views are ignored, and setVisibility is only called when the view is not already
        // visible.
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 写文件
     *
     * @param filePath 文件路径
     * @param strings  字符串内容
     * @param append   true表示内容写到文件末尾，false表示全部重写
     * @return 是否成功，写入或关闭出错时返回false
     */
    public static boolean writeFile(String filePath, String strings, boolean append) {
        FileWriter writer;
        // Empty or null content returns false before the file or its parent directory is touched.
        if (TextUtils.isEmpty(strings)) {
            return false;
        }
        try {
            // The result of ensureParentDir is ignored; if the directory could not be made, the
            // FileWriter constructor fails instead.
            ensureParentDir(filePath);
            writer = new FileWriter(filePath, append);
        } catch (IOException e) {
            // Failure to open the file is rethrown as a RuntimeException that escapes this method,
            // while other throwables while opening give false.
            throw new RuntimeException("IOException occurred. ", e);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        try {
            // A write or close failure becomes a RuntimeException that the outer catch turns into
            // false, so after the file is open the method reports errors through its return value
            // and does not throw.
            try {
                writer.write(strings);
                writer.close();
                return true;
            } catch (IOException e) {
                throw new RuntimeException("IOException occurred. ", e);
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the same object so the check can sit inside an expression; the message becomes the
     * exception's text.
     */
    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null)
            throw new NullPointerException(message);
        return obj;
    }

    /**
     * The IV is the 16-byte MD5 of seed and the key is the 32-byte SHA-256 of password, so the
     * cipher is AES-256 in CBC mode with PKCS5 padding. Both strings are turned into bytes with
     * the platform default charset, and aesEncrypt uses the same derivation, so the same seed and
     * password reverse it.
     */
    public static byte[] aesDecrypt(String seed, String password, byte[] encrypted) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        md.update(seed.getBytes());
        byte[] ivBytes = md.digest();
        md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(password.getBytes());
        byte[] keyBytes = md.digest();
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

        // 解密失败时返回的是IV
        byte[] decryptedData = ivBytes;
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            decryptedData = cipher.doFinal(encrypted);
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return decryptedData;
    }

    /**
     * Decodes Base64 first, then decrypts with seed as both IV source and key source. The
     * decrypted text is written to the log.
     */
    public static String decryptString(String seed, String encrypted) {
        try {
            byte[] rawEncrypted = Base64.decode(encrypted.getBytes("UTF-8"), Base64.DEFAULT);
            byte[] rawData = aesDecrypt(seed, seed, rawEncrypted);
            String result = new String(rawData, "UTF-8");
            Log.e("kkkkkkkkkkk", "....abc.........abc............" + result);
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 is reported as unsupported, the seed itself is returned in place of any
            // decrypted text.
            return seed;
        }
    }

    public static boolean deleteRecursively(String pathName) {
        // An empty path or a path that does not exist counts as already deleted and returns true.
        if (TextUtils.isEmpty(pathName)) {
            return true;
        }
        File file = new File(pathName);
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        if (!file.isDirectory()) {
            return false;
        }
        File[] files = file.listFiles();
        // Results of deleting children are ignored; if any child remains, the final delete of this
        // directory fails and that false is what the caller gets.
        for (File child : files) {
            if (child.isFile()) {
                child.delete();
            } else if (child.isDirectory()) {
                deleteRecursively(child.getAbsolutePath());
            }
        }
        return file.delete();
    }

    /**
     * Mirrors aesDecrypt: IV from MD5 of seed and key from SHA-256 of password, both from
     * default-charset bytes, so output from here decrypts there with the same two strings.
     */
    public static byte[] aesEncrypt(String seed, String password, byte[] rawData) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        md.update(seed.getBytes());
        byte[] ivBytes = md.digest();
        md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(password.getBytes());
        byte[] keyBytes = md.digest();
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");

        // 加密失败时返回的是IV
        byte[] encryptedData = ivBytes;
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            encryptedData = cipher.doFinal(rawData);
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return encryptedData;
    }

    public static List<AppInfo> getInternetApps(Context context) {
        List<AppInfo> arrayList = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return arrayList;
        }
        // GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (ApplicationInfo appInfo : apps) {
            String pkg = appInfo.packageName;
            String[] permissions = null;
            try {
                // A second lookup per package reads the requested permissions; a lookup failure
                // leaves permissions null, so that app is skipped.
                permissions = context.getPackageManager().
                        getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            boolean hasInternet = false;
            if (permissions != null) {
                for (String perm : permissions) {
                    if (TextUtils.equals(perm, Manifest.permission.INTERNET)) {
                        hasInternet = true;
                        break;
                    }
                }
            }
            if (hasInternet) {
                // Only apps that request INTERNET are kept, and this app's own package is left
                // out. Label and icon are loaded for each app kept.
                if (!TextUtils.equals(pkg, context.getPackageName())) {
                    CharSequence appName = appInfo.loadLabel(pm);
                    // app名称
                    String name = appName.toString();
                    // app图标
                    Drawable icon = appInfo.loadIcon(pm);
                    AppInfo ai = new AppInfo();
                    ai.packageName = pkg;
                    ai.name = name;
                    ai.icon = icon;
                    arrayList.add(ai);
                }
            }
        }
        return arrayList;
    }

    public static int getVersionCode(Context context) {
        try {
            // Reads versionCode of this app's own package and returns 0 if the lookup fails.
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 获取语言的简写，例如 zh , ku, uz等
     */
    public static String getLanguageCode() {
        // Returns the default locale's language code, or "unknown" when the locale reports none.
        String code = Locale.getDefault().getLanguage();
        return TextUtils.isEmpty(code) ? "unknown" : code;
    }

    /**
     * 获取网络类型
     */
    public static String getNetworkType(Context context) {
        // isNetworkAvailable also returns true when its check throws, so reaching past this line
        // does not mean a network is connected.
        if (!NetUtils.isNetworkAvailable(context)) {
            return "NoNet";
        }
        boolean isMobileNetwork = false;
        ConnectivityManager conn = null;
        if (context == null) {
            conn = null;
        } else {
            conn = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (conn != null) {
            NetworkInfo networkInfo = null;
            try {
                networkInfo = conn.getActiveNetworkInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only a connected active network of mobile type gives "Mobile"; no active network, a
            // null context or any other type all give "Wifi".
            if (networkInfo != null && networkInfo.isConnected()
                    && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                isMobileNetwork = true;
            }
        }
        return isMobileNetwork ? "Mobile" : "Wifi";
    }

    public static SharedPreferences getPrefs(Context context, String sp) {
        if (context == null) {
            throw new NullPointerException("Context must be not null!");
        }

        // A null or empty name falls back to the "signallab" preferences file, always opened in
        // private mode.
        return context.getSharedPreferences(
                TextUtils.isEmpty(sp) ?
                        "signallab" : sp,
                Context.MODE_PRIVATE);
    }

    public static int getTodayDate() {
        try {
            // Formats now in the default time zone as eight digits of year, month and day, so
            // later days give larger ints.
            long millis = System.currentTimeMillis();
            String sdf = "yyyyMMdd";
            if (TextUtils.isEmpty(sdf)) {
                sdf = "yyyy-MM-dd HH:mm:ss";
            }
            SimpleDateFormat format = null;
            String timeString = "";
            try {
                format = new SimpleDateFormat(sdf);
                timeString = format.format(millis);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // A parse failure, or any other exception, falls through to return 0.
            return Integer.parseInt(timeString);
        } catch (Exception ignored) {
        }
        return 0;
    }

    public static void hideView(View view) {
        // GONE also removes the view from layout space, unlike INVISIBLE; null views are ignored.
        if (view != null && View.GONE != view.getVisibility()) {
            view.setVisibility(View.GONE);
        }
    }

    public static boolean isFileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // Directories return false; only an existing regular file counts.
        if (file.exists()) {
            if (file.isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param context 上下文
     * @return 网络是否连接
     */
    public static boolean isNetworkAvailable(Context context) {
        // Any exception from the check, including a null context, is treated as connected and
        // gives true.
        boolean ret = false;
        try {
            ret = checkNetworkConnected(context);
        } catch (Exception e) {
            ret = true;
        }
        return ret;
    }

    public static boolean checkNetworkConnected(Context context) {
        // Below API level 21 only the Wi-Fi and mobile network types are queried; any one
        // connected gives true.
        if (!(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE
            );
            NetworkInfo netWifi = conn.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI
            );// 获取WIFI连接的信息
            NetworkInfo netMobile = conn.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE
            );// 获取移动数据连接的信息
            // 有一个成功则返回TRUE，说明网络是正常的，否则失败返回FALSE
            if ((netWifi != null && netWifi.isConnected())
                    || (netMobile != null && netMobile.isConnected())) {
                return true;
            }
            return false;
        } else {

            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE
            );
            // From API level 21 every network is checked, so a connected network of any type gives
            // true.
            android.net.Network[] networks = conn.getAllNetworks();
            if (networks != null && networks.length > 0) {
                for (android.net.Network network : networks) {
                    NetworkInfo networkInfo = conn.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static boolean isExpired(long creationDate, int field, int amount) {
        // A creation time of 0 is treated as never expiring.
        if (creationDate == 0) {
            return false;
        }
        Calendar creationCal = Calendar.getInstance();
        Calendar nowCal = Calendar.getInstance();
        // With field or amount set to -1 there is no grace period: the item counts as expired as
        // soon as its creation time is in the past.
        if (field == -1 || amount == -1) {
            creationCal.setTimeInMillis(creationDate);
            return creationCal.before(nowCal);
        }

        creationCal.setTimeInMillis(creationDate);
        // Adds amount to the chosen Calendar field through set; the lenient calendar carries
        // overflow into higher fields, so adding 3 months to November moves into the next year.
        // With DAY_OF_MONTH and 7, the item expires once now is past creation plus 7 days.
        creationCal.set(field, creationCal.get(field) + amount);
        nowCal.setTimeInMillis(System.currentTimeMillis());

        return creationCal.before(nowCal);
    }

    /**
     * Uses one fixed password as both seed and key and is the reverse of encryptWithDefaultKey;
     * any exception gives an empty string.
     */
    public static String decryptWithDefaultKey(String encrypted) {
        String password = "YOUR_AES_PASSWORD";
        try {
            return decryptString(password, encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String encryptWithDefaultKey(String cleartext) {
        String password = "YOUR_AES_PASSWORD";
        try {
            String encryptText = password;
            try {
                // Base64.DEFAULT inserts line breaks in long output; decryptString reads that form
                // back.
                byte[] encrypted = aesEncrypt(password, password, cleartext.getBytes("UTF-8"));
                encryptText = new String(Base64.encode(encrypted, Base64.DEFAULT), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // If the UTF-8 step fails, the password string itself is returned in place of
            // ciphertext.
            return encryptText;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取安装流逝时间
     *
     * @return elapsedSeconds
     */
    public static long getElapsedSeconds() {
        // This fixed value is returned unchanged when MainApp.instance is null.
        long useSeconds = 1512259200220L;
        MainApp app = MainApp.instance;
        if (app == null) {
            return useSeconds;
        }

        long firstInstallTime = AppInfoHelper.getInstallTime(app);
        Calendar installCal = Calendar.getInstance();
        installCal.setTimeInMillis(firstInstallTime);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Whole seconds since install; integer division drops the remainder, so 2500 ms gives 2.
        useSeconds = (now.getTimeInMillis() - installCal.getTimeInMillis()) / 1000;
        return useSeconds;
    }

    public static ServerConfig loadServiceList(Context context, String serviceFileName) {
        if (context == null) {
            return null;
        }
        // Returns null for a null context or an empty or missing file; otherwise the JSON text is
        // parsed with JsonParser.
        String path = AppUtils.getFilePath(context, serviceFileName);
        String json = FileUtils.readFile(path);
        ServerConfig serverConfig = null;
        if (!TextUtils.isEmpty(json)) {
            serverConfig = JsonParser.parseServerConfig(json);
        }
        return serverConfig;
    }

    /**
     * 从config中寻找和si相匹配的ServerInfo，排序后挑选出第一个
     */
    public static ServerInfo findMatchingServer(ServerInfo si, ServerConfig config) {
        if (si == null || config == null) {
            return null;
        }
        List<ServerInfo> serverList = null;
        // Picks the list for si's tier; a vip server with no vip block gives null.
        if (!si.vip) {
            serverList = config.servers;
        } else {
            if (config.vip != null) {
                serverList = config.vip.servers;
            }
        }
        if (serverList != null && serverList.size() > 0) {
            // A labelled si only matches labelled servers with the same name and label; an
            // unlabelled si only matches unlabelled servers with the same name. Both sides must
            // share the vip flag.
            boolean isEmpty = TextUtils.isEmpty(si.label);
            final List<ServerInfo> availableList = new ArrayList<>();
            for (ServerInfo serverInfo : serverList) {
                if (!isEmpty) {
                    if (!TextUtils.isEmpty(serverInfo.label)
                            && TextUtils.equals(si.name, serverInfo.name)
                            && TextUtils.equals(si.label, serverInfo.label)
                            && si.vip == serverInfo.vip) {
                        availableList.add(serverInfo);
                    }
                } else {
                    if (TextUtils.isEmpty(serverInfo.label)
                            && TextUtils.equals(si.name, serverInfo.name)
                            && si.vip == serverInfo.vip) {
                        availableList.add(serverInfo);
                    }
                }
            }
            if (availableList.size() > 0) {
                // Sorts with ServerComparator's no-argument form, unlike the timeelapse-based sort
                // in selectBestServers, and returns the first match or null if none matched.
                Collections.sort(availableList, new ServerComparator());
                return availableList.get(0);
            }
        }
        return null;
    }

    public static ServerItem getFirstItem(ServerConfig config, boolean isVip) {
        // Takes the first item in ItemComparator order, or null when there is no list or it is
        // empty.
        List<ServerItem> items = getItemsByGroup(config, isVip);
        if (items != null && items.size() > 0) {
            return items.get(0);
        }
        return null;
    }

    public static List<ServerInfo> getVipServers(ServerConfig serviceListResponse, long timeelapse) {
        // serviceListResponse must be non-null; it is logged before the check.
        Log.e("kkkkkkkkkkkkkkk", "..............VipServersAdapter.....serviceListResponse..........." + serviceListResponse);
        // Returns the best vip server of each name and label group, or an empty list when no vip
        // servers exist.
        if (serviceListResponse.vip != null && serviceListResponse.vip.servers != null) {
            return NetUtils.selectBestServers(serviceListResponse.vip.servers, timeelapse, true);
        }
        Log.e("kkkkkkkkkkkkkkk", "..............VipServersAdapter.....serviceListResponse.getVip()..........." + serviceListResponse.vip);
        return new ArrayList<>();
    }

    public static List<ServerInfo> filterRelatedServers(ServerInfo si, List<ServerInfo> serverList) {
        List<ServerInfo> list = new ArrayList<>();
        boolean isEmpty = TextUtils.isEmpty(si.label);
        for (ServerInfo serverInfo : serverList) {
            // A labelled si needs name, label and vip flag to match; an unlabelled si matches
            // every server of the same name and tier whatever its label.
            if (!isEmpty) {
                if (TextUtils.equals(si.name, serverInfo.name)
                        && TextUtils.equals(si.label, serverInfo.label)
                        && serverInfo.vip == si.vip) {
                    list.add(serverInfo);
                }
            } else {
                if (TextUtils.equals(si.name, serverInfo.name)
                        && serverInfo.vip == si.vip) {
                    list.add(serverInfo);
                }
            }
        }
        if (list.size() > 0) {
            // Keeps at most 3 related servers, chosen by selectTop and so possibly random; no
            // match gives the empty list, not null.
            return NetUtils.selectTop(list, 3);
        }
        return list;
    }

    public static List<ServerInfo> selectTop(List<ServerInfo> sis, int count) {
        if (sis == null || sis.size() == 0) {
            return null;
        }
        // When the list is no larger than count, the same list object is returned, so later
        // changes by the caller reach the original.
        if (sis.size() <= count) {
            return sis;
        }

        final List<ServerInfo> availableServers = new ArrayList<>();
        final List<ServerInfo> normalServers = new ArrayList<>();
        for (ServerInfo si : sis) {
            if (si.available) {
                availableServers.add(si);
            } else {
                normalServers.add(si);
            }
        }
        // Servers marked available come first. With count 5, 2 available and 10 others, the result
        // is both available servers plus 3 random others; with 7 available, 5 random available
        // servers.
        if (availableServers.size() > 0) {
            int availableSize = availableServers.size();
            if (availableSize >= count) {
                ServerInfo[] array = NetUtils.randomSample(availableServers, count);
                if (array == null) {
                    return null;
                }
                // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from
                // this result.
                return Arrays.asList(array);
            } else {
                ServerInfo[] array = NetUtils.randomSample(normalServers, count - availableSize);
                if (array == null) {
                    // If no other servers exist to fill the gap, only the available ones are
                    // returned, fewer than count.
                    return availableServers;
                }
                List<ServerInfo> resServers = new ArrayList<>();
                resServers.addAll(availableServers);
                resServers.addAll(Arrays.asList(array));
                return resServers;
            }
        } else {
            if (normalServers.size() == 0) {
                return null;
            } else {
                if (normalServers.size() < count) {
                    return normalServers;
                } else {
                    ServerInfo[] array = NetUtils.randomSample(normalServers, count);
                    if (array == null) {
                        return null;
                    }
                    return Arrays.asList(array);
                }
            }
        }
    }

    public static String getServerCredential(ServerConfig config, boolean isVip) {
        if (isVip) {
            // config must be non-null; a missing vip block gives a null credential.
            return config.vip == null ? null : config.vip.credential;
        }
        return config.credential;
    }

    /**
     * Tells once that a new version is out.
     */
    public static void showUpdateNotice(Context context) {
        // Does not read the flag first: every call shows the toast and then writes
        // update_switch_show as true to the default preferences file.
        Toast.makeText(context, R.string.tip_new_version, Toast.LENGTH_LONG).show();
        getPrefs(context, null).edit().putBoolean("update_switch_show", true).apply();
    }

    public static float computeScore(float initialScore, int packetLossRate, long timeelapse) {
        // packetLossRate is a percent, so 20 becomes 0.2.
        float lossRate = packetLossRate * 1f / 100;
        // timeelapse限制在0到30分钟之间
        if (timeelapse < 0) {
            timeelapse = 0;
        } else if (timeelapse > 30 * 60) {
            timeelapse = 30 * 60;
        }
        // Elapsed time becomes a fraction of the 1800 cap; rate then blends from lossRate at zero
        // time up to 1 at the cap.
        float statetime = timeelapse * 1f / (30 * 60);
        float rate = lossRate + (1 - lossRate) * statetime;
        rate += 1f;
        // The multiplier is (1 + rate) squared. With 20 percent loss and timeelapse 900: 0.2 + 0.8
        // × 0.5 = 0.6, then 1.6 squared is 2.56 times initialScore. Loss between 0 and 100 keeps
        // the multiplier between 1 and 4.
        return rate * rate * initialScore;
    }
}
