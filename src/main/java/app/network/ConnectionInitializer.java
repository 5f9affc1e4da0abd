/*
 * Runs one background pass that refreshes the app's connection state, and a static running flag
 * lets only one pass run at a time. The pass starts host pings in ServerPool when none have
 * results yet. It then requests ISP info and registers the device when no auth info is cached, and
 * advances the ServerPool index if registration fails. Next it gets a server config from the
 * network, the cache or the bundled default, pings its regular and VIP servers, and hands the
 * config to VpnManager. Results go out as broadcasts with operation codes 100 and 105.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.signallab.lib.SignalHelper;
import com.syterex.secure.vpn.secure.utils.net.HttpClients;

import app.ads.FileUtils;
import app.ads.NetUtils;
import app.cache.ServerPool;
import app.error.ErrorMessage;
import app.model.AuthInfo;
import app.config.ServerConfig;
import app.model.ServerGroup;
import app.ping.PingResult;
import app.startup.task.StatSubmitter;
import app.stats.AppInfoHelper;
import app.stats.AppUtils;
import app.util.JsonParser;
import app.vpn.VpnManager;
import app.vpn.model.ServerInfo;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * 连接初始化器，以及支持强制/非强制更新服务器信息，以及支持更新信息或服务器列表。
 */

public class ConnectionInitializer extends Thread {

    public Context context;

    /**
     * 即便缓存文件有效或时间范围内，依然执行更新
     */
    public boolean forceRefresh = false;

    /**
     * 即便非强制更新，也重新拉取服务器信息
     */
    public boolean ignoreCache = false;

    public ConnectionInitializer(Context context, boolean forceRefresh) {
        this.context = context;
        this.forceRefresh = forceRefresh;
        ignoreCache = false;
    }

    /**
     * ignoreCache has the same effect as forceRefresh on the ISP and config checks. Unlike
     * forceRefresh, it is not passed to fetchServerConfig and does not force the UI-update flag.
     */
    public ConnectionInitializer(Context context, boolean forceRefresh, boolean ignoreCache) {
        this.context = context;
        this.forceRefresh = forceRefresh;
        this.ignoreCache = ignoreCache;
    }

    /**
     * ping动作
     */
    public final boolean pingServers(Context context, ServerConfig serverConfig, boolean isGroupPing) {
        // Returns true only when a ping round ran and no result had a delay. It returns false for
        // a non-VIP group ping, a missing group, or a missing server, port or result list.
        List<ServerInfo> ipServers = null;
        int[] ports = null;
        List<PingResult> pingResults = null;

        boolean pingFailed = false;

        if (!isGroupPing) {
            ipServers = serverConfig.servers;
            ports = NetUtils.getPorts(serverConfig, isGroupPing);
            pingResults = NetUtils.getPingResults(serverConfig, isGroupPing);
        } else {
            // 判断该账号是否是VIP？
            boolean isVip = AppUtils.isVip(context);
            if (!isVip) {
                return false;
            }

            // 分组
            ServerGroup group = serverConfig.vip;
            if (null != group && group.servers != null) {
                ipServers = group.servers;

                ports = NetUtils.getPorts(serverConfig, isGroupPing);
                pingResults = NetUtils.getPingResults(serverConfig, isGroupPing);
            }
        }

        if (null != ipServers && null != pingResults && null != ports) {
            if (isGroupPing) {
                JsonParser.getStatParams(context);
            } else {
                JsonParser.getStatParams(context);
            }

            // After testPing, the loop reads each result's delay and copies it onto every server
            // with the same host, so duplicate hosts all receive it.
            SignalHelper.getInstance().testPing(pingResults, ports, 3);
            for (PingResult pr : pingResults) {
                for (ServerInfo server : ipServers) {
                    if (TextUtils.equals(pr.host, server.host)) {
                        // Negative delays pass through unchanged. Otherwise displayDelay adds a
                        // random amount below max(10, delay/10), using integer division. Example:
                        // delay 200 gives 200 to 219, and delay 50 gives 50 to 59.
                        int jitter = (pr.delay < 0 ? pr.delay : (int) (pr.delay + (Math.random() * Math.max(10, pr.delay / 10))));
                        server.delay = pr.delay;
                        server.displayDelay = jitter;
                    }
                }
            }

            pingFailed = !NetUtils.anyHasDelay(pingResults);

            if (isGroupPing) {
                JsonParser.getStatParams(context);
            } else {
                JsonParser.getStatParams(context);
            }

            // 可ping通的服务器所占百分比，无结果时为-1
            int ping_rate;
            if (pingResults.size() > 0) {
                int size = pingResults.size();
                int okCount = 0;
                for (PingResult pr : pingResults) {
                    if (pr.delay > 0) {
                        okCount++;
                    }
                }
                // Float division, then truncation: 3 reachable out of 7 gives 42.86 and then 42.
                // Only delays above zero count as reachable.
                ping_rate = (int) (okCount * 1.0F / (size * 1.0F) * 100.0F);
            } else {
                ping_rate = -1;
            }
            // Stored as a string under ping_percentage in the map returned by getStatParams.
            JsonParser.getStatParams(context).put("ping_percentage", String.valueOf(ping_rate));
        }

        return pingFailed;
    }

    /**
     * 是否需要通知UI更新
     */
    public static volatile boolean uiNeedsUpdate = false;

    @Override
    public void run() {
        boolean hasPingRes = false;
        // Reads the pool under the lock that the ping tasks sort it under. A host only counts as
        // tried once it has a ping or an error.
        synchronized (ServerPool.class) {
            for (ServerPool.ServerEntry server : ServerPool.servers) {
                if ((server.pingMs > 0) || (server.error != null)) {
                    hasPingRes = true;
                    break;
                }
            }
        }

        boolean needSleep = false;
        if (!hasPingRes) {
            synchronized (ServerPool.class) {
                // 检查连通性
                if (ServerPool.servers.size() > 0) {
                    // The client is created once, with a 6000 ms timeout, and reused by every
                    // PingTask.
                    if (ServerPool.httpClient == null) {
                        ServerPool.httpClient = new HttpClients();
                        ServerPool.httpClient.timeoutMillis = 6000;
                    }
                    for (ServerPool.ServerEntry server : ServerPool.servers) {
                        // Tasks run on the shared executor and are not awaited; each one records
                        // and re-sorts on its own.
                        StatSubmitter.getInstance().executor.submit(new ServerPool.PingTask(server.host));
                    }
                }
            }
            // Set even when the pool was empty and nothing was submitted. The 500 ms pause gives
            // the submitted pings a head start before registration picks a base URL, but later
            // steps may still see partial results.
            needSleep = true;
        }
        if (needSleep) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        AuthInfo authInfo = AppInfoHelper.getAuthInfo(context);

        /******************************************************************************/
        boolean isIspFileExisted = FileUtils.isIspFileExisted();
        // Computed once and shared by the ISP step and the config step below.
        boolean intervalElapsed = AppUtils.isIntervalElapsed(context, 30);

        // ISP info is requested only when the ISP file is missing. Forced runs always request it;
        // otherwise it is requested when unregistered and no isp_info cache file exists, or when
        // registered and the interval has elapsed.
        if (!isIspFileExisted) {
            if (ignoreCache || forceRefresh) {
                JsonParser.requestIspInfo(context);
            } else {
                if (authInfo == null) {
                    final String cachePath_isp = AppUtils.getFilePath(context, "isp_info");
                    final File ispFile = new File(cachePath_isp);
                    if (!ispFile.exists()) {
                        JsonParser.requestIspInfo(context);
                    }
                } else {
                    if (intervalElapsed) {
                        JsonParser.requestIspInfo(context);
                    }
                }
            }
        }

        /******************************************************************************/
        if (authInfo == null) {
            JsonParser.getStatParams(context);

            // newAuthInfo stays null on any failure. That later advances the server index and
            // reports result false.
            AuthInfo newAuthInfo = null;
            try {
                JSONObject registerJson = new JSONObject();
                registerJson.put("dev_id", AppUtils.getUuid(context));
                registerJson.put("dev_model", Build.MODEL);
                registerJson.put("dev_manufacturer", Build.MANUFACTURER);
                registerJson.put("dev_lang", NetUtils.getLanguageCode());
                registerJson.put("dev_os", "Android " + Build.VERSION.RELEASE);
                registerJson.put("dev_country", AppUtils.getCountryCode(context));
                registerJson.put("app_package", context.getPackageName());
                String verName;
                try {
                    verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    verName = "1.0.0";
                }
                registerJson.put("app_ver_name", verName);
                registerJson.put("app_ver_code", NetUtils.getVersionCode(context));

                String installer = null;
                // The installer is optional: lookup errors are ignored, and the source field is
                // sent only when it is non-empty.
                try {
                    installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(installer)) {
                    registerJson.put("source", installer);
                }

                String response = HttpClients.getInstance().postJson(ServerPool.buildUrl(ServerPool.ApiEndpoint.Activited),
                        AppUtils.buildAuthHeaders(context), registerJson);
                newAuthInfo = AppUtils.parseAuthInfo(response);

                // A response that does not parse into auth info is reported as error 1001 but
                // still sets register status 200, because no exception was thrown.
                if (newAuthInfo == null) {
                    JsonParser.reportError(context, 1001, JsonParser.getErrorMessage(new ErrorMessage("return error data！")));
                } else {
                    JsonParser.getStatParams(context);
                    String cache = newAuthInfo.toString();
                    SharedPreferences.Editor editor = NetUtils.getPrefs(context, null).edit();
                    // Cached under register_info in the object's toString form.
                    editor.putString("register_info", cache);
                    editor.apply();
                }

                AppInfoHelper.setRegisterStatus(context, 200);
            } catch (Exception e) {
                // Status 400 is kept only for auth errors, and every other exception records 200.
                // In both cases the error code and message are reported.
                String errMsg = e.getMessage();
                boolean authError = JsonParser.isAuthError(errMsg);
                if (authError) {
                    AppInfoHelper.setRegisterStatus(context, 400);
                } else {
                    AppInfoHelper.setRegisterStatus(context, 200);
                }
                int errorCode = JsonParser.getErrorCode(e);
                errMsg = JsonParser.getErrorMessage(e);
                JsonParser.reportError(context, errorCode, errMsg);
            }

            // Moving the index makes the next buildUrl call use the next pooled host, wrapping to
            // the first.
            if (newAuthInfo == null) {
                ServerPool.advanceIndex();//向后移动指针！
            }
            // 激活回调结果
            boolean result = (newAuthInfo != null);
            // Operation 100 carries whether registration succeeded, and it is sent only when
            // registration was attempted.
            Intent intent = AppUtils.createOperationIntent(100);
            intent.putExtra("result", result);
            context.sendBroadcast(intent);
        }

        /****************************************************************************/
        ServerConfig serverConfig = null;
        // Without force or ignoreCache, the config is fetched only when the 30-hour interval check
        // allows it.
        if (ignoreCache || forceRefresh) {
            serverConfig = JsonParser.fetchServerConfig(context, forceRefresh);
        } else {
            if (intervalElapsed) {
                serverConfig = JsonParser.fetchServerConfig(context, forceRefresh);
            }
        }

        boolean staleConfig = false;
        // A missing fetch result, including when no fetch was made, falls back to the cache and
        // then the bundled default. staleConfig then marks the config as not fresh.
        if (serverConfig == null) {
            // 尝试取得缓存
            serverConfig = NetUtils.loadServiceList(context, "cache_server_0");

            // The bundled default is written to the cache only if it parses, so a default that
            // fails to parse is never cached.
            if (serverConfig == null) {
                // 如果缓存无法获取，则使用默认配置
                String configlocal = AppUtils.loadDefaultConfig(context);
                if (!TextUtils.isEmpty(configlocal)) {
                    serverConfig = JsonParser.parseServerConfig(configlocal);
                    if (serverConfig != null) {
                        AppUtils.saveCacheServer(context, configlocal);
                    }
                }
            }
            // Set even when every fallback failed and serverConfig is still null.
            staleConfig = true;
        }

        /***************************************************************************/
        if (null != serverConfig && null != serverConfig.info && null != serverConfig.servers) {
            // Both rounds run even when the first one fails; the VIP round returns false at once
            // for non-VIP users.
            try {
                // 尝试更新Ping值
                boolean pingFailed = pingServers(context, serverConfig, false);

                // 再检测分组服务器
                boolean pingGroupFailed = pingServers(context, serverConfig, true);

                // Either round failing clears the ping flag. onFreshConfigPinged is called only
                // for a config fetched in this run.
                if (pingFailed || pingGroupFailed) {
                    AppInfoHelper.onPingCompleted(context);

                    AppInfoHelper.setPingFlag(context, false);

                    if (!staleConfig) {
                        AppInfoHelper.onFreshConfigPinged(context);
                    }
                } else {
                    if (staleConfig) {
                        JsonParser.getStatParams(context);
                    }
                }
                // The config goes to VpnManager whether or not the pings succeeded; an exception
                // here is only logged.
                VpnManager.instance.updateServerConfig(serverConfig, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared before the broadcast, so a receiver may start a new pass straight away. It is
        // cleared even when no config was found.
        running = false;

        // 通知ui更新
        Intent intent = AppUtils.createOperationIntent(105);
        // The UI is told to update when the static flag was set or this pass was forced, and the
        // flag is then reset for the next pass.
        intent.putExtra("need_to_update_ui", uiNeedsUpdate | forceRefresh);
        context.sendBroadcast(intent);
        uiNeedsUpdate = false;
    }

    /**********************************************************************************/
    public static volatile boolean running = false;

    @Override
    public synchronized void start() {
        // The flag is static, so it spans instances: a start while any pass is running returns
        // without starting this thread.
        if (running) {
            return;
        }
        running = true;
        super.start();
    }


}
