/*
 * Collects per-connection VPN statistics and hands them to a background StatReportTask for upload.
 * A handler message with what 3 builds a record from the connected server, the connection times
 * and the SignalHelper traffic counters, adds it with addStat and then calls flushStats. Records
 * go to currentStats, or to deferredStats while a report task is running. flushStats merges both
 * lists with the connection history stored encrypted in "stat.prefs" and submits them together
 * with ISP or country info.
 */
package app.stats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.signallab.lib.SignalHelper;
import com.syterex.secure.vpn.secure.app.MainApp;
import app.ads.NetUtils;
import app.base.StatConfig;
import com.syterex.secure.vpn.secure.app.config.ConfigManager;
import app.startup.task.StatSubmitter;
import app.vpn.VpnManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatManager {

    /**
     * Read when the singleton is constructed, so MainApp.applicationInstance must already be set
     * by then; vpnManager likewise keeps whatever VpnManager.instance held at that moment.
     */
    public Context appContext = MainApp.applicationInstance;
    public static StatManager instance;
    public VpnManager vpnManager = VpnManager.instance;
    public volatile List<JSONObject> deferredStats = new ArrayList<>(); //预留统计记录
    public volatile List<JSONObject> currentStats = new ArrayList<>(); //等待上报的统计记录

    /**
     * Creates the single instance lazily on the first call.
     */
    public static StatManager getInstance() {
        if (instance == null) {
            instance = new StatManager();
        }
        return instance;
    }

    /**
     * Created with the no-argument Handler constructor, so messages run on the Looper of the
     * thread that built the singleton; msg.arg1 becomes the record's times value.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3://添加vpn统计记录
                    try {
                        StatConfig statConfig = StatConfig.getInstance();
                        // When stats are disabled, the message is dropped without recording
                        // anything.
                        if (statConfig.disabled) {
                            return;
                        }
                        // A record is made only for an active connection with known server info.
                        // end is start plus connectDuration; for example, start 1,000,000 ms with
                        // a duration of 60,000 ms gives 1,060,000 ms, and addStat later divides
                        // both values by 1000.
                        if (vpnManager.isConnected() && vpnManager.currentServer != null && vpnManager.currentServer.info != null) {
                            long start = vpnManager.connectStartTime;
                            long end = start + vpnManager.connectDuration;
                            long upload = 0, download = 0;
                            long[] ud = SignalHelper.getInstance().getStat();
                            // Upload and download are read from the first two counters only when
                            // the array has more than two entries; otherwise both stay 0.
                            if (ud.length > 2) {
                                upload = ud[0];
                                download = ud[1];
                            }
                            addStat(vpnManager.currentServer.info.ip, start, end, upload, download, vpnManager.hasRemainingQuota() ? "fast" : "success", msg.arg1);
                            flushStats();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * The id joins the device uuid and the current millisecond time as "<uuid>_<millis>", so two
     * records built in the same millisecond share an id.
     */
    public final JSONObject buildStatObject(String serverIp, long start, long end, long upload, long download, String status, int times) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", AppUtils.getUuid(appContext) + "_" + System.currentTimeMillis());
            object.put("server_ip", serverIp);
            object.put("start", start);
            object.put("end", end);
            object.put("upload", upload);
            object.put("download", download);
            object.put("status", status);
            object.put("times", times);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Does nothing while a StatReportTask is running. Otherwise it builds one array from
     * currentStats, then deferredStats (which it clears), then the decrypted "connections"
     * history, and submits it only when the array is non-empty. currentStats is not cleared here.
     */
    public void flushStats() {
        try {
            ConfigManager.getInstance();
        } catch (Exception e) {
        }

        if (!StatReportTask.running) {
            JSONArray stats = new JSONArray();
            for (JSONObject object : currentStats) {
                stats.put(object);
            }

            for (JSONObject object : deferredStats) {
                stats.put(object);
            }
            deferredStats.clear();

            JSONArray connections = null;
            try {
                SharedPreferences prefs = NetUtils.getPrefs(appContext, "stat.prefs");
                String info = prefs.getString("connections", null);
                if (!TextUtils.isEmpty(info)) {
                    try {
                        connections = new JSONArray(NetUtils.decryptWithDefaultKey(info));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (connections != null) {//如果历史记录有数据，则放入上报的记录中
                for (int i = 0; i < connections.length(); i++) {
                    try {
                        stats.put(connections.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (stats.length() > 0) { //如果有记录可以上报给服务器接口
                try {
                    JSONObject requestParams = new JSONObject();
                    JSONObject network = AppUtils.getIspInfo(appContext);
                    // Without cached ISP info, the network object carries only the countryCode
                    // from AppUtils.getCountryCode.
                    if (network == null || network.length() <= 0) {
                        network = new JSONObject();
                        network.put("countryCode", AppUtils.getCountryCode(appContext));
                    }
                    requestParams.put("network", network);
                    requestParams.put("connections", stats);
                    StatSubmitter.getInstance().executor.submit(new StatReportTask(appContext, requestParams));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存历史连接记录
     */
    public void saveConnections(Context context, JSONArray array) {
        // A null or empty array writes nothing, so any earlier history stays stored.
        if (array != null && array.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("stat.prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("connections", NetUtils.encryptWithDefaultKey(array.toString()));
            edit.apply();
        }
    }

    /**
     * 添加服务器统计记录
     */
    public synchronized void addStat(String serverIp, long start, long end, long upload, long download, String status, int times) {
        // Times arrive in milliseconds and are stored as whole seconds; for example, 1,060,999 ms
        // becomes 1060.
        JSONObject object = buildStatObject(serverIp, start / 1000, end / 1000, upload, download, status, times);

        // While a report is in flight, new records go to deferredStats, and flushStats adds them
        // to the next request.
        if (StatReportTask.running) {
            deferredStats.add(object);
        } else {
            currentStats.add(object);
        }
    }

    /**
     * 清除统计记录
     */
    public void clearStats() {
        if (deferredStats != null) {
            deferredStats.clear();
        }
        if (currentStats != null) {
            currentStats.clear();
        }
    }
}
