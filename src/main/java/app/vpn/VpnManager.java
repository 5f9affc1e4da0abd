/*
 * Drives the VPN connection through one shared instance. It holds the server lists and the current
 * server, builds the tunnel configuration, starts the engine through SignalHelper and reports
 * changes to registered VpnListener objects. connect() runs its precondition checks, prepares a
 * VpnConfig from the auth info and the current server, and hands it to onVpnStarted. onVpnStarted
 * either reports success after a short delay or posts a ConnectAttempt that pings check URLs. When
 * that check fails, ConnectAttempt makes the next untried server current and starts again, until
 * none is left and the state becomes FAIL. Apart from notifyPingState, listener callbacks are
 * posted to the handler made in the constructor, so they run on that handler's thread in posting
 * order.
 */
package app.vpn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.signallab.lib.SignalHelper;
import com.signallab.lib.SignalService;
import com.syterex.secure.vpn.secure.activity.MainActivity;
import com.syterex.secure.vpn.secure.service.SecureService;
import com.wang.avi.R;

import app.util.JsonParser;
import com.syterex.secure.vpn.secure.app.config.ConfigManager;
import app.ActivityHelper;
import app.model.AuthInfo;
import app.config.ServerConfig;
import app.cache.ServerPool;
import app.vpn.secure.client.core.config.VpnConfig;
import app.vpn.client.core.lib.connection.listener.VpnListener;
import app.vpn.model.ServerInfo;
import app.vpn.model.ServerItem;
import app.base.StatConfig;
import app.startup.task.KillBackgroundAppsThread;
import app.startup.task.PingMonitor;
import app.vpn.secure.client.core.startup.task.PingResultHandler;
import app.startup.task.ServerConfigFetcher;
import app.startup.task.ServerFetchThread;
import app.stats.AppInfoHelper;
import app.stats.AppUtils;
import app.stats.StatManager;
import app.ads.AdRequest2;
import app.ads.FileUtils;
import app.ads.NetUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance, but the constructor is public; any direct construction also resets
 * the static state to IDLE.
 */
public class VpnManager {
   /**
    * Static, so every notifier reads the same value, and NotifyStatusChanged reads it when it
    * runs, not when it was posted.
    */
   public static VpnState state = VpnState.IDLE;
   public static VpnManager instance = null;

   /**
    * Iterated on the handler thread by each notifier and on the caller's thread by
    * notifyPingState; indexOfListener matches by identity.
    */
   public List<VpnListener> listeners;
   /**
    * Ids of servers tried since the last connect(). connect clears it, onVpnStarted adds the
    * current id, and findNextServer skips any id present, which is what ends the failover chain.
    */
   public HashMap<String, ServerItem> connectedServers;
   /**
    * Set by connect() from hasRemainingQuota(). When true, onVpnStarted reports success after 160
    * ms instead of running the ping check.
    */
   public boolean reconnecting = false;
   /**
    * At 0, failover may take any untried server. Any other value limits failover to the current
    * server's name, and group when it has one. Value 1 also makes prepareVpnConfig recheck the
    * current server against the config.
    */
   public int selectMode = 0;
   public ServerItem currentServer;
   /**
    * Free servers from updateServerConfig, searched by failover when the server being started is
    * not VIP.
    */
   public List<ServerItem> serverList;
   /**
    * VIP servers from updateServerConfig, searched by failover when the server being started is
    * VIP.
    */
   public List<ServerItem> backupServerList;
   public ServerConfig serverConfig;
   public FirebaseAnalytics analytics;
   public Context context;
   public Handler handler;
   public boolean autoSwitch = false;
   /**
    * Created lazily by ConnectAttempt, disconnect or stopVpn; its stopped flag gates the restart
    * that a failed check schedules.
    */
   public PingMonitor pingTester;
   public int pendingCount = 0;
   /**
    * Failed ping checks since the last success. Only NotifyConnected resets it; connect() does
    * not.
    */
   public int failCount = 0;

   public long connectStartTime = 0;
   /**
    * Integer.MAX_VALUE until measured. Only the path where onVpnStarted skips the ping check
    * stores elapsed time here, e.g. a start at 10000 and an engine start at 10450 give 450.
    */
   public long connectDuration = Integer.MAX_VALUE;
   /**
    * Device-wide TrafficStats totals captured when NotifyConnected runs.
    */
   public long rxBytesAtStart = 0;
   public long txBytesAtStart = 0;

   /**
    * Returns null until getInstance has run once, and never creates the manager.
    */
   public static VpnManager peekInstance() {
      return instance;
   }

   /**
    * Double-checked creation under the class lock. The context from the first call is kept for the
    * life of the instance, and later contexts are ignored.
    */
   public static VpnManager getInstance(Context context) {
      if (instance == null) {
         synchronized (VpnManager.class) {
            if (instance == null) {
               instance = new VpnManager(context);
            }
         }
      }
      return instance;
   }
   public VpnManager(Context context) {
      this.context = context;
      // new Handler() binds to the calling thread's Looper, so the first getInstance must come
      // from a Looper thread, and every posted notifier later runs there.
      this.handler = new Handler();
      this.selectMode = 0;
      this.currentServer = null;
      state = VpnState.IDLE;
      this.serverList = new ArrayList<>();
      this.backupServerList = new ArrayList<>();
      this.listeners = new ArrayList<>();
      this.connectedServers = new HashMap<>();

      // Seeds ServerPool with one fixed address and up to three more from the manifest meta-data
      // keys api_2 to api_4, each with ping -1. A missing key passes null.
      synchronized (ServerPool.class) {
         ServerPool.recordPing("https://s1.vpn-api.example/", -1, null);
         String api2 = AppUtils.getMetaDataString(context, "api_2", null);
         ServerPool.recordPing(api2, -1, null);
         String api3 = AppUtils.getMetaDataString(context, "api_3", null);
         ServerPool.recordPing(api3, -1, null);
         String api4 = AppUtils.getMetaDataString(context, "api_4", null);
         ServerPool.recordPing(api4, -1, null);
      }
   }

   //授权方式链接
   public AuthInfo buildConnectConfig() {
      // A stored AuthInfo is returned as is. The device-token path below runs only when none is
      // stored.
      AuthInfo loginInfo = AppInfoHelper.getAuthInfo(this.context);


      if (loginInfo != null) {

         return loginInfo;
      }

      // Anonymous identity: authId 0 and a device token in authToken.
      AuthInfo cfg = new AuthInfo();
      cfg.authId = 0;
      Long tempID = Long.valueOf(NetUtils.getPrefs(this.context, null).getLong("connect_un_unregister_token", 0));
      // Only a positive stored token is reused. A token of zero or below is written, then derived
      // again on the next call, to the same value for the same ANDROID_ID.
      if (tempID > 0) {
         cfg.authToken = tempID;
         return cfg;
      }
      // No stored token yet: derive one from ANDROID_ID and persist it
      String android_id = Settings.System.getString(this.context.getContentResolver(), "android_id");
      if (TextUtils.isEmpty(android_id)) {
         // Without an ANDROID_ID, the decimal text of FileUtils.nextId() is used, and the line
         // below reads it as hex.
         android_id = String.valueOf(FileUtils.nextId());

      }
      try {
         // Read in base 16 and cut to the low 64 bits by longValue, so "ff" gives 255 and "123"
         // gives 291; a 16-digit id with its top bit set comes out negative.
         tempID = new BigInteger(android_id, 16).longValue();

      } catch (Exception e) {
         e.printStackTrace();
         // Text that is not valid hex lands here, and the token becomes FileUtils.nextId()
         // directly.
         tempID = FileUtils.nextId();

      }

      // Persisted so later calls return the same token without reading ANDROID_ID again.
      SharedPreferences.Editor edit = NetUtils.getPrefs(this.context, null).edit();
      edit.putLong("connect_un_unregister_token", tempID).apply();
      cfg.authToken = tempID;
      return cfg;
   }

   /**
    * Returns null when no server config has arrived. In select mode 1 it first checks the current
    * server's id against the list matching its vip flag. If the id is gone but the name exists,
    * the info is refreshed through findMatchingServer; otherwise the first item is taken. Either
    * replacement goes through setCurrentServer, so listeners hear onServerChanged.
    */
   public final VpnConfig prepareVpnConfig(AuthInfo loginInfo) {
      if (this.serverConfig == null) {
         return null;
      }
      ServerItem cur = this.currentServer;
      if ((this.selectMode == 1) && (cur != null) && (cur.info != null)) {
         //找到当前id的信息
         List<ServerInfo> servers = null;
         boolean result = false;
         // A VIP server is looked up in serverConfig.vip.servers; without a vip section the list
         // stays null, and both the id and the name checks fail.
         if (!cur.info.vip) {
            servers = this.serverConfig.servers;
         } else if (this.serverConfig.vip != null) {
            servers = this.serverConfig.vip.servers;
         }
         if (servers != null) {
            for (ServerInfo info : servers) {
               if (TextUtils.equals(cur.info.id, info.id)) {
                  result = true;
                  break;
               }
            }
         }
         // Id not found: try a name match before falling back to the first item.
         if (!result) {
            ServerInfo si = cur.info;
            boolean same = false;
            if (si != null) {
               List<ServerInfo> candidates = null;
               if (!cur.info.vip) {
                  candidates = this.serverConfig.servers;
               } else if (this.serverConfig.vip != null) {
                  candidates = this.serverConfig.vip.servers;
               }
               if (candidates != null) {
                  Iterator<ServerInfo> iterator = candidates.iterator();
                  while (true) {
                     if (!iterator.hasNext()) {
                        break;
                     }
                     ServerInfo info = iterator.next();
                     if (TextUtils.equals(cur.info.name, info.name)) {
                        same = true;
                        break;
                     }
                  }
               }
            }
            if (same) {
               cur.info = NetUtils.findMatchingServer(cur.info, this.serverConfig);
               setCurrentServer(cur);
            } else {
               // The vip flag of the old server is passed to getFirstItem.
               ServerItem firstItem = NetUtils.getFirstItem(this.serverConfig, cur.info.vip);
               setCurrentServer(firstItem);
               cur = firstItem;
            }
         }
      }
      // The replacement from getFirstItem can itself be null, in which case no config is
      // built.
      if (cur == null || cur.info == null) {
         return null;
      }
      // buildVpnConfig reads this.currentServer, which the setCurrentServer calls above have
      // already pointed at cur.
      return buildVpnConfig(loginInfo);
   }

   /**
    * Starts the engine with the given config, then either confirms success directly or schedules
    * the ping check. Any Throwable, such as one from a null currentServer, ends in state ERROR.
    */
   public void onVpnStarted(VpnConfig vpnConfig) {
      try {
         String id = this.currentServer.info.id;
         // Marks the server as tried, so findNextServer will not choose it again in this connect
         // cycle.
         if (!this.connectedServers.containsKey(id)) {
            this.connectedServers.put(id, this.currentServer);
         }
         ActivityHelper.init(this.context);
         SignalHelper.getInstance().startVpn(this.context, vpnConfig, SecureService.class);

         // Re-arms a monitor that disconnect or stopVpn left stopped; its listener is set again
         // when ConnectAttempt runs.
         if (this.pingTester != null) {
            this.pingTester.stopped = false;
            this.pingTester.listener = null;
         }
         // Taken when connect() found hasRemainingQuota() true: no ping check, and NotifyConnected
         // runs 160 ms later.
         if (this.reconnecting) {
            notifyPingState(true);
            this.connectDuration = System.currentTimeMillis() - this.connectStartTime;
            this.handler.postDelayed(new NotifyConnected(), 160);
            return;
         }
         notifyPingState(false);
         // The vip flag becomes ConnectAttempt's backup argument, so failover searches
         // backupServerList for a VIP server and serverList otherwise; the check runs 800 ms
         // later.
         this.handler.postDelayed(new ConnectAttempt(this.currentServer.info.vip), 800);
      } catch (Throwable th) {
         setState(VpnState.ERROR);
      }
   }

   /**
    * Linear identity search returning -1 when absent, so an equal but distinct listener object is
    * not found.
    */
   public final int indexOfListener(VpnListener listener) {
      int count = this.listeners.size();
      for (int index = 0; index < count; index++) {
         if (this.listeners.get(index) == listener) {
            return index;
         }
      }
      return -1;
   }

   /**
    * Builds from this.currentServer and serverConfig. A null currentServer throws, which connect()
    * catches as a NullPointerException. Returns null only when the server has no info.
    */
   public VpnConfig buildVpnConfig(AuthInfo loginInfo) {
      ServerItem server = this.currentServer;
      if (server.info == null) {
         return null;
      }
      ServerConfig config = this.serverConfig;
      VpnConfig vpnConfig = new VpnConfig();

      vpnConfig.appName = this.context.getString(R.string.app_name);
      vpnConfig.contentIntent = createContentIntent(this.context);

      // The app list always comes from the base portInfo, even for a VIP server.
      vpnConfig.appList.addAll(config.portInfo.appPackages);
      ServerInfo serverInfo = server.info;

      vpnConfig.serverId = serverInfo.id;
      vpnConfig.label = serverInfo.label;
      vpnConfig.serverCredential = NetUtils.getServerCredential(config, server.info.vip);

      // A VIP server takes its ports from vip.portInfo, others from the base portInfo; a missing
      // portInfo gives null ports.
      vpnConfig.ports = server.info.vip ? (config.vip.portInfo == null) ? null : NetUtils.toIntArray(config.vip.portInfo.ports) : (config.portInfo == null) ? null : NetUtils.toIntArray(config.portInfo.ports);
      // The server key always comes from the base portInfo.
      vpnConfig.serverKey = config.portInfo.serverKey;
      // For an anonymous user from buildConnectConfig this is 0, and the device token becomes
      // deviceId.
      vpnConfig.userId = loginInfo.authId;
      vpnConfig.deviceId = loginInfo.authToken;

      ArrayList<String> disabledApps = null;
      // User-chosen exclusions saved under disable_app_list; null when nothing was ever saved.
      Set<String> disabledSet = NetUtils.getPrefs(this.context, "disable_app_list").getStringSet("disable_app_list", null);
      if (disabledSet != null) {
         disabledApps = new ArrayList<>();
         for (String packageName : disabledSet) {
            disabledApps.add(packageName);
         }
      }
      boolean bypassAppFilter = server != null && (server.info != null) && server.info.bypassAppFilter;
      // Unless the server bypasses app filtering, the remote list from ConfigManager is appended,
      // so the result can hold duplicates. Entries that fail to read are skipped. The list stays
      // null only for a bypassing server with no saved set.
      if (!bypassAppFilter) {
         if (disabledApps == null) {
            disabledApps = new ArrayList<>();
         }
         JSONArray jSONArray = ConfigManager.getInstance().disabledAppList;
         if (jSONArray != null && jSONArray.length() > 0) {
            for (int index = 0; index < jSONArray.length(); index++) {
               try {
                  disabledApps.add(jSONArray.getString(index));
               } catch (JSONException unused) {
               }
            }
         }
      }
      vpnConfig.disabledApps = disabledApps;
      vpnConfig.bypassAppFilter = server.info.bypassAppFilter;
      vpnConfig.sessionKey = server.info.sessionKey;
      Log.e("kkkkkkkkkkkkkk", ".................vpnConfig..............".concat(vpnConfig.toString()));

      Log.e("kkkkkkkkkkkkkk", ".................vpnConfig.userId.............."+ vpnConfig.userId);

      return vpnConfig;
   }

   /**
    * Returns the first server in list order not yet tried since connect(). Returns null when the
    * list is null, when the current server has no info, or when no untried server is left.
    * Example: list [a, b, c] with a tried gives b; with all three tried it gives null.
    */
   public ServerItem findNextServer(boolean backup) {
      List<ServerItem> serverList;
      if (backup) {
         serverList = this.backupServerList;

      } else {
         serverList = this.serverList;

      }
      if (serverList == null) {

         return null;
      }
      // currentServer itself must be non-null here; onConnectFailed catches the exception and
      // treats it as no next server.
      if (this.currentServer.info == null) {

         return null;
      }
      if (this.selectMode == 0) {

         for (ServerItem item : serverList) {
            if (this.connectedServers.get(item.info.id) == null) {

               return item;
            }
         }
      } else {

         for (ServerItem item : serverList) {
            // With no group on the current server, only the name must match; otherwise the name
            // and the group must both match.
            if (TextUtils.isEmpty(this.currentServer.info.group)) {
               if (TextUtils.equals(item.info.name, this.currentServer.info.name) && this.connectedServers.get(item.info.id) == null) {

                  return item;
               }
            } else if (TextUtils.equals(item.info.name, this.currentServer.info.name) && TextUtils.equals(item.info.group, this.currentServer.info.group) && this.connectedServers.get(item.info.id) == null) {

               return item;
            }
         }
      }
      return null;
   }

   /**
    * Calls listeners directly on the caller's thread, unlike the posted notifiers.
    */
   public final void notifyPingState(boolean success) {
      int count = this.listeners.size();
      for (int i = 0; i < count; i++) {
         this.listeners.get(i).onProgressDurationChanged(success);
      }
   }

   /**
    * Each list is replaced only when its new group is non-empty, so a config with no VIP servers
    * keeps the previous VIP entries. With useCache, the config's toString text is written to the
    * cache_server_1 file.
    */
   public synchronized void updateServerConfig(ServerConfig serverConfig, boolean useCache) {
      //将服务器的配置参数赋值
      this.serverConfig = serverConfig;
      //一般服务器
      List<ServerItem> freeServers = NetUtils.getItemsByGroup(serverConfig, false);
      //高级服务器
      List<ServerItem> premiumServers = NetUtils.getItemsByGroup(this.serverConfig, true);
      if (freeServers != null && freeServers.size() > 0) {

         this.serverList.clear();
         this.serverList.addAll(freeServers);

      }

      if (premiumServers != null && premiumServers.size() > 0) {
         this.backupServerList.clear();
         this.backupServerList.addAll(premiumServers);

      }


      if (!(this.context == null || serverConfig == null || !useCache)) {
         String str = serverConfig.toString();

         FileUtils.writeFile(AppUtils.getFilePath(this.context, "cache_server_1"), str);

      }
   }

   /**
    * Stops the ping check, then ends in toState. While the engine reports connected, toState is
    * set only after fetchServerConfig succeeds, followed by onVpnStopping and onReset. On error or
    * cancel the EmptyListener does nothing and the state stays as it was.
    */
   public void disconnectWithState(VpnState toState) {
      if (this.pingTester != null) {
         this.pingTester.stopped = true;
         this.pingTester.listener = null;
      }
      if (SignalService.isConnected()) {

         fetchServerConfig(new EmptyListener() {
            @Override
            public void onSuccess(Object obj) {
               VpnManager.this.setState(toState);
               // NotifyConnecting and NotifyReset each store connect time -1, then call
               // onVpnStopping and onReset in that order.
               VpnManager.this.handler.post(new NotifyConnecting());
               VpnManager.this.handler.post(new NotifyReset());

            }
         });
         return;
      } else {
         setState(toState);
      }
   }

   /**
    * Listeners get the server as it is when the posted runnable runs, so two quick calls both
    * report the later server.
    */
   public void setCurrentServer(ServerItem serverItem) {
      this.currentServer = serverItem;
      this.handler.post(new NotifyServerChanged());
   }

   /**
    * Request code 0 with an equal intent each call, so the system returns the same PendingIntent
    * every time.
    */
   public PendingIntent createContentIntent(Context context) {
      Log.e("kkkkkkkkkkkkkk", "..............intenttttt......." + context);
      // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity
      // forward instead of creating a new one. Android 12 asks for the mutability flag.
      return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).setAction("fromnotification").setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE);
   }

   public void startPing() {
      // Starts a new ServerFetchThread on every call.
      new ServerFetchThread(this.context).start();
   }

   /**
    * Listeners read the static field when the posted runnable runs, so after IDLE then CONNECTING
    * in quick succession, both callbacks may see CONNECTING.
    */
   public synchronized void setState(VpnState newState) {
      state = newState;
      this.handler.post(new NotifyStatusChanged());
   }

   //开始链接
   public void connect() {
      // Checks run in a fixed order and the first match decides the outcome. Only the final branch
      // starts the engine.
      try {
         //判断是否允许Vpn链接
         if (VpnService.prepare(this.context) != null) {
            Log.e("222222222222", "....aaaaaaaaaaaa......down....down.......");
            this.handler.post(new NotifyPermission());

         } else if (isConnecting()) {
            Log.e("222222222222", "....bbbbbbbbbbbb......down....down.......");
            this.handler.post(new NotifyAlreadyConnected());
         } else if (isConnected()) {
            Log.e("222222222222", "....cccccccccccc......down....down.......");
            this.handler.post(new NotifyNoServers());
         } else if (!NetUtils.isNetworkAvailable(this.context)) {
            Log.e("222222222222", "....dddddddddddd......down....down.......");
            // Shown directly rather than posted, so connect() must run on a thread with a Looper.
            Toast.makeText(this.context, com.syterex.secure.vpn.R.string.tip_no_network_desc, Toast.LENGTH_SHORT).show();
         } else if (isIllegal()) {

            Log.e("222222222222", "....eeeeeeeeeeeee......down....down.......");
            this.handler.post(new NotifyTrafficLimit());
         } else {
            Log.e("222222222222", "....ffffffffffffffff......down....down.......");
            // The static traffic counters on MainActivity restart at zero for each attempt.
            MainActivity.downloadedBytes = 0;
            MainActivity.uploadedBytes = 0;
            JSONArray jSONArray = ConfigManager.getInstance().killAppList;
            // A KillBackgroundAppsThread runs only when the config lists apps for it.
            if (jSONArray != null && jSONArray.length() > 0) {
               new KillBackgroundAppsThread().start();
            }
            if (this.serverList == null || this.serverList.size() <= 0) {
               Log.e("222222222222", "....00000000000......down....down.......");

               this.handler.post(new NotifyNoServer());
               setState(VpnState.ERROR);
            } else {

               // Clearing connectedServers makes every server eligible for failover again in this
               // attempt.
               this.connectStartTime = System.currentTimeMillis();
               this.connectDuration = Integer.MAX_VALUE;
               AppInfoHelper.saveConnectTime(this.context, 0);
               if (this.connectedServers != null) {
                  this.connectedServers.clear();
                  Log.e("222222222222", "....1111111111......down....down.......");
               }
               // A VIP server is allowed only for VIP users. A null current server passes here,
               // and prepareVpnConfig then returns null for it.
               if (AppUtils.isVip(this.context) || this.currentServer == null || this.currentServer.info == null || !this.currentServer.info.vip) {


                  VpnConfig vpnConfig = prepareVpnConfig(buildConnectConfig());
                  if (vpnConfig == null) {
                     Log.e("222222222222", "....22222222222......down....down.......");
                     this.handler.post(new NotifyNoServer());
                     setState(VpnState.ERROR);
                  } else if (Build.VERSION.SDK_INT >= 21 || this.currentServer.info.bypassAppFilter || !AppUtils.isVpnServiceRunning(this.context)) {
                     Log.e("222222222222", "....333333333333......down....down.......");
                     // Read by onVpnStarted to decide whether the ping check is skipped.
                     this.reconnecting = hasRemainingQuota();
                     this.handler.post(new NotifyPreparing());
                     setState(VpnState.CONNECTING);
                     onVpnStarted(vpnConfig);

                  } else {
                     Log.e("222222222222", "....444444444......down....down.......");
                     this.handler.post(new NotifyVersionFallback());
                     setState(VpnState.IDLE);
                  }
               } else {
                  Log.e("222222222222", "....55555555555......down....down.......");
                  this.handler.post(new NotifyIllegal());
               }
            }
         }
      } catch (NullPointerException e) {
         // Any NullPointerException from the steps above ends as onVpnPaused and state ERROR.
         this.handler.post(new NotifyNoServer());
         setState(VpnState.ERROR);
      }
   }

   public boolean isConnecting() {
      // Both checks need SignalService.isConnected(), so CONNECTING with the engine down counts as
      // neither connecting nor connected.
      return SignalService.isConnected() && state == VpnState.CONNECTING;
   }

   public boolean isConnected() {
      return SignalService.isConnected() && (state == VpnState.CONNECTED || state == VpnState.IDLE);
   }

   public boolean isIllegal() {
      // True only when the stored value is exactly 400 (default 200) and no AuthInfo is stored.
      if (NetUtils.getPrefs(this.context, null).getInt("illegal", 200) == 400) {
         AuthInfo loginInfo = AppInfoHelper.getAuthInfo(this.context);
         return loginInfo == null;
      }
      return false;
   }

   public boolean hasRemainingQuota() {
      // All must hold: positive remaining quota, is_ban unset or false, and a current server with
      // a positive trafficQuota.
      return AppInfoHelper.getRemainingQuota(this.context) > 0 && !NetUtils.getPrefs(this.context, null).getBoolean("is_ban", false) && this.currentServer != null && this.currentServer.info != null && this.currentServer.info.trafficQuota > 0;
   }

   public void disconnect(final AdRequest2.AdCallback callback) {
      // Stops the pending ping check too, as stopVpn(VpnState) does, so that its late failure
      // cannot pick another server and start the tunnel again.
      if (this.pingTester == null) {
         this.pingTester = new PingMonitor(this.context);
      }
      this.pingTester.stopped = true;
      this.pingTester.listener = null;
      // DISCONNECT is set at once. onVpnDisconnected and the caller's onSuccess follow only after
      // fetchServerConfig succeeds. The caller's onCancel and onError are never called, because
      // the wrapper passed on is an EmptyListener.
      setState(VpnState.DISCONNECT);
      fetchServerConfig(new EmptyListener() {
         @Override
         public void onSuccess(Object obj) {
            VpnManager.this.handler.post(new NotifyDisconnected());
            if (callback != null) {
               callback.onSuccess(obj);
            }
         }
      });
   }

   public void stopVpn() {
      // Same as disconnect without a callback, so only listeners hear the outcome.
      disconnect(null);
   }

   /**
    * Stops the tunnel and the pending ping check and ends in the given state, without the reset
    * and reconnect that disconnectWithState posts.
    */
   public void stopVpn(VpnState toState) {
      // The monitor is made here if the first ping check has not run yet, so that check, still
      // pending on the handler, finds it stopped.
      if (this.pingTester == null) {
         this.pingTester = new PingMonitor(this.context);
      }
      this.pingTester.stopped = true;
      this.pingTester.listener = null;
      setState(toState);
      // Listeners hear the state again once the engine is down, since IDLE with the engine still
      // running reads as connected.
      fetchServerConfig(new EmptyListener() {
         @Override
         public void onSuccess(Object obj) {
            VpnManager.this.handler.post(new NotifyStatusChanged());
         }
      });
   }

   /**
    * Starts the engine again from the current server when it is not running. It does not change
    * state, notify listeners or run the ping check. Exceptions are printed and swallowed, and the
    * result is false on every path.
    */
   public synchronized boolean restartVpn() {
      VpnConfig vpnConfig;
      if (!(this.currentServer == null || this.currentServer.info == null || SignalService.isConnected() || this.context == null)) {
         try {
            AuthInfo loginInfo = buildConnectConfig();
            vpnConfig = buildVpnConfig(loginInfo);
            SignalHelper.getInstance().startVpn(this.context, vpnConfig, SecureService.class);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return false;
   }

   public int getSelectMode() {
      return this.selectMode;
   }

   public ServerItem getCurrentServer() {
      return this.currentServer;
   }


   /**
    * Each call makes a new ServerConfigFetcher. Each outcome posts a NotifyPingUpdate (true on
    * success or cancel, false on error), then is passed straight to callback when non-null. The
    * callback therefore runs while that update is still queued on the handler.
    */
   public void fetchServerConfig(final AdRequest2.AdCallback callback) {
      AdRequest2 fetcher = new ServerConfigFetcher();
      fetcher.callback = new AdRequest2.AdCallback() {
         @Override
         public void onCancel() {
            VpnManager.this.handler.post(new NotifyPingUpdate(true));
            if (callback != null) {
               callback.onCancel();
            }

         }

         @Override
         public void onError() {
            VpnManager.this.handler.post(new NotifyPingUpdate(false));
            if (callback != null) {
               callback.onError();
            }
         }

         @Override
         public void onSuccess(Object obj) {
            VpnManager.this.handler.post(new NotifyPingUpdate(true));
            if (callback != null) {
               callback.onSuccess(obj);
            }
         }
      };

      fetcher.execute();
   }

   public class NotifyServerChanged implements Runnable {
      public NotifyServerChanged() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {
            // Reports currentServer as it is at run time.
            listener.onServerChanged(VpnManager.this.currentServer);

         }

      }
   }

   public class NotifyStatusChanged implements Runnable {
      public NotifyStatusChanged() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {

            listener.onStateChanged(VpnManager.state);
         }
         try {
            if (VpnManager.this.context != null) {
               // A status-change broadcast with no extras goes out after the listeners; any
               // failure to send is ignored.
               VpnManager.this.context.sendBroadcast(new Intent("com.signallab.thunder.vpn_status_change"));

            }
         } catch (Exception e) {
         }
      }
   }

   public class NotifyServerSelected implements Runnable {
      public NotifyServerSelected() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {
            // Posted by failover right after NotifyServerChanged, with the newly chosen server.
            listener.onPingResult(VpnManager.this.currentServer);

         }
      }
   }

   public class NotifyConnectFailed implements Runnable {
      public NotifyConnectFailed() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {
            // Posted when failover has no server left, after the state became FAIL.
            listener.onVpnRefresh();

         }
         HashMap<String, String> params = new HashMap<>();
         params.put("conn", "fail");
      }
   }

   public class NotifyNoServers implements Runnable {
      public NotifyNoServers() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {
            // Posted by connect() when the engine is already up.
            listener.onShowServerDialog();
         }
      }
   }

   public class NotifyNoServer implements Runnable {
      public NotifyNoServer() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {
            // Posted when there is no server list, no buildable config, or a NullPointerException
            // in connect().
            listener.onVpnPaused();
         }
      }
   }

   public class NotifyPreparing implements Runnable {
      public NotifyPreparing() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {
            // Posted by connect() just before the state becomes CONNECTING.
            listener.onPingStarted();

         }

      }
   }

   public class NotifyVersionFallback implements Runnable {
      public NotifyVersionFallback() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {
            // Posted when the API-level test in connect() fails; the state returns to IDLE.
            listener.onServiceInvalid();

         }
      }
   }

   public class NotifyPermission implements Runnable {
      public NotifyPermission() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {
            // Posted while VPN consent is still needed.
            listener.onPrepareVpn();

         }
      }
   }

   public class NotifyReset implements Runnable {
      public NotifyReset() {
      }

      public void run() {
         // Connect time -1 is stored before onReset reaches listeners.
         AppInfoHelper.saveConnectTime(VpnManager.this.context, -1);
         for (VpnListener listener : VpnManager.this.listeners) {
            listener.onReset();

         }
      }
   }

   public class NotifyDisconnected implements Runnable {
      public NotifyDisconnected() {
      }

      public void run() {
         // Posted by disconnect only after fetchServerConfig succeeds; connect time -1 is stored
         // first.
         AppInfoHelper.saveConnectTime(VpnManager.this.context, -1);
         for (VpnListener listener : VpnManager.this.listeners) {
            listener.onVpnDisconnected();

         }
      }
   }

   public class NotifyConnected implements Runnable {
      public NotifyConnected() {
      }

      /**
       * Posted by onVpnStarted on the 160 ms path. It records the connection, logs an analytics
       * event and tells listeners onConnected. Only then does it set CONNECTED, so onConnected
       * arrives before onStateChanged(CONNECTED).
       */
      public void run() {
         try {
            // Device-wide totals, kept as the baseline for this connection; a failure to read them
            // leaves the old values.
            rxBytesAtStart = TrafficStats.getTotalRxBytes();
            txBytesAtStart = TrafficStats.getTotalTxBytes();
         } catch (Exception e) {
         }
         long currTime = System.currentTimeMillis();
         AppInfoHelper.saveConnectTime(VpnManager.this.context, currTime);
         AppInfoHelper.saveLastConnected(VpnManager.this.context, System.currentTimeMillis(), true);
         Context cx = VpnManager.this.context;
         int mode = VpnManager.this.selectMode;
         ServerItem serverItem = VpnManager.this.currentServer;
         if (serverItem != null && serverItem.info != null) {
            try {
               // The select mode and server are saved as JSON text, encrypted by
               // encryptWithDefaultKey, under vpn_last_connected_info; a JSON error skips the
               // save.
               JSONObject jo = new JSONObject();
               jo.put("select_mode", mode);
               jo.put("server", serverItem.info.toString());
               String str = NetUtils.encryptWithDefaultKey(jo.toString());
               SharedPreferences.Editor edit = NetUtils.getPrefs(cx, null).edit();
               edit.putString("vpn_last_connected_info", str);
               edit.apply();
            } catch (JSONException je) {
            }
         }
         // Success is told once the tunnel is up and its check has answered.
         Toast.makeText(context,"Vpn Connect successfully",Toast.LENGTH_SHORT).show();
         Log.e("event---","vpn_connect_successfully");
         if(context!=null){
            // The analytics instance is fetched on each run and kept in the field; the event
            // carries no parameters.
            analytics = FirebaseAnalytics.getInstance(context);

            Bundle params = new Bundle();

            analytics.logEvent("vpn_connect_successfully", params);

         }
         for (VpnListener listener : VpnManager.this.listeners) {
            listener.onConnected(VpnManager.this.currentServer);

         }
         // setState posts NotifyStatusChanged, which runs after this runnable, then failCount
         // starts over at 0.
         VpnManager.this.setState(VpnState.CONNECTED);
         VpnManager.this.failCount = 0;
      }
   }

   public class NotifyAlreadyConnected implements Runnable {
      public NotifyAlreadyConnected() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {
            // Posted by connect() when an attempt is already under way.
            listener.onShowLoading();

         }
      }
   }

   public class NotifyTrafficLimit implements Runnable {
      public NotifyTrafficLimit() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {
            // Posted by connect() when isIllegal() holds.
            listener.onShowTipDialog();

         }
      }
   }

   public class NotifyIllegal implements Runnable {
      public NotifyIllegal() {
      }

      public void run() {
         for (VpnListener listener : VpnManager.this.listeners) {
            // Posted by connect() when a non-VIP user has a VIP server selected.
            listener.onIdle();

         }
      }
   }

   public class NotifyPingUpdate implements Runnable {
      public boolean online = true;

      public NotifyPingUpdate(boolean online) {
         this.online = online;
      }

      public void run() {
         for (VpnListener vpnListener : VpnManager.this.listeners) {
            // Carries the outcome chosen by fetchServerConfig: false only on error.
            vpnListener.onPingEnabledChanged(this.online);

         }
      }
   }

   public class NotifyConnecting implements Runnable {
      public NotifyConnecting() {
      }

      public void run() {
         // Connect time -1 is stored before onVpnStopping reaches listeners.
         AppInfoHelper.saveConnectTime(VpnManager.this.context, -1);
         for (VpnListener listener : VpnManager.this.listeners) {
            listener.onVpnStopping();

         }
      }
   }

   /**
    * One ping check for the server just started, plus the failover after it fails. The constructor
    * snapshots the time and engine counters so onConnectFailed can report traffic for this attempt
    * alone. backup selects the list failover searches.
    */
   public class ConnectAttempt implements PingMonitor.Listener, Runnable {
      public boolean backup = false;
      public long startTime = 0;
      public long uploadAtStart = 0;
      public long downloadAtStart = 0;
      public ConnectAttempt(boolean backup) {
         this.backup = backup;
         this.startTime = System.currentTimeMillis();

         // Index 0 is treated as upload and 1 as download; a null or short array leaves both
         // baselines at 0.
         long[] stat = SignalHelper.getInstance().getStat();
         if (stat != null && stat.length >= 2) {
            this.uploadAtStart = stat[0];
            this.downloadAtStart = stat[1];
         }
      }

      public void run() {
         // Created on the first run unless disconnect or stopVpn has made it already.
         if (VpnManager.this.pingTester == null) {

            VpnManager.this.pingTester = new PingMonitor(VpnManager.this.context);
         }

         PingMonitor pingMonitor = VpnManager.this.pingTester;

         try {
            pingMonitor.urls = null;
            // URLs come from buildPingRequest, or from ConfigManager's defaultConfig when that
            // returns null. Any failure, such as a missing ping_url key, leaves an empty array and
            // the check fails below.
            JSONObject obj = pingMonitor.buildPingRequest();

            if (obj == null) {
               obj = ConfigManager.getInstance().defaultConfig;

            }
            pingMonitor.urls = obj.getJSONArray("ping_url");

         } catch (Exception e) {
            e.printStackTrace();

            pingMonitor.urls = new JSONArray();
         }
         // This attempt replaces any earlier listener. The result maps and the started flag are
         // cleared so that an earlier check's results are not counted.
         pingMonitor.listener = this;
         if (pingMonitor.completed == null) {

            pingMonitor.completed = new HashMap<>();
         }
         pingMonitor.completed.clear();
         if (pingMonitor.reachable == null) {

            pingMonitor.reachable = new HashMap<>();
         }
         pingMonitor.reachable.clear();
         pingMonitor.started = false;
         // No URLs: fail at once with conn_fail, which goes straight to failover.
         if (pingMonitor.urls == null || pingMonitor.urls.length() <= 0) {
            PingMonitor.Listener listener = pingMonitor.listener;
            if (listener != null) {
               ((ConnectAttempt) listener).onConnectFailed("conn_fail", -1, "servers is null");
               return;
            }
         }
         // Ping the URLs one after another until one of them has answered
         for (int i = 0; i < pingMonitor.urls.length(); i++) {
            try {
               String url = pingMonitor.urls.getString(i);
               AdRequest2 pingTask = pingMonitor.new PingTask(url);
               pingTask.callback = new PingResultHandler(pingMonitor, url);

               pingTask.execute();
               // Stops issuing tasks once started is true after an execute. An exception while
               // making or running a task fails the attempt and ends the loop.
               if (pingMonitor.started) {
                  break;
               }
            } catch (Exception e2) {
               e2.printStackTrace();
               PingMonitor.Listener listener = pingMonitor.listener;
               if (listener != null) {
                  ((ConnectAttempt) listener).onConnectFailed("conn_fail", -1, null);
               }
               break;
            }
         }

      }

      /**
       * Records a failed stat, then fails over. The next untried server becomes current, and once
       * fetchServerConfig succeeds, onVpnStarted starts it and posts a new ConnectAttempt. The
       * chain ends with state FAIL when findNextServer returns null. For example, [a, b, c]
       * starting on a ends after three failures.
       */
      public void onConnectFailed(String code, int retryDelay, String message) {
         VpnManager.this.failCount++;
         if (VpnManager.this.currentServer != null && VpnManager.this.currentServer.info != null) {
            long[] stat = SignalHelper.getInstance().getStat();
            long download = 0;
            long upload = 0;
            if (stat != null && stat.length >= 2) {
               // Traffic during this attempt only, e.g. an upload counter of 5000 now against 1200
               // at start gives 3800.
               upload = stat[0] - this.uploadAtStart;
               download = stat[1] - this.downloadAtStart;
            }
            // failCount is passed on as it stands, counting failures since the last success across
            // connect() calls.
            StatManager.getInstance().addStat(VpnManager.this.currentServer.info.id, this.startTime, System.currentTimeMillis(), upload, download, "failed", VpnManager.this.failCount);
         }

         ServerItem nextServer = null;
         try {

            nextServer = VpnManager.this.findNextServer(this.backup);

         } catch (Exception e) {
            // Any exception, including one from a null currentServer, is treated as no server
            // left.
            nextServer = null;
         }
         if (nextServer == null) {
            VpnManager.this.setState(VpnState.FAIL);
            VpnManager.this.handler.post(new NotifyConnectFailed());

            if (!TextUtils.equals(code, "conn_cancel")) {

               Map<String, String> parmas = JsonParser.getStatParams(VpnManager.this.context);

               String delay = String.valueOf(false);
               parmas.put("connect_time_out", delay);

            }
         } else {
            // Assigned directly rather than through setCurrentServer, with the same
            // NotifyServerChanged posted here, followed by NotifyServerSelected.
            VpnManager.this.currentServer = nextServer;

            VpnManager.this.handler.post(new NotifyServerChanged());


            VpnManager.this.handler.post(new NotifyServerSelected());

            VpnManager.this.fetchServerConfig(new EmptyListener() {
               @Override
               public void onSuccess(Object obj) {
                  StatConfig.getInstance();
                  // Restarts only if StatConfig.cancelled is false and disconnect or stopVpn has
                  // not stopped the monitor meanwhile; buildVpnConfig then uses the server chosen
                  // above.
                  if (!StatConfig.cancelled) {
                     if (!VpnManager.this.pingTester.stopped) {
                        VpnManager.this.onVpnStarted(VpnManager.this.buildVpnConfig(VpnManager.this.buildConnectConfig()));
                     }
                  }
               }
            });
         }
      }
   }
   /**
    * Callback base whose cancel and error do nothing; every subclass in this class supplies only
    * onSuccess, so those outcomes end silently.
    */
   public abstract class EmptyListener implements AdRequest2.AdCallback {
      public EmptyListener() {
      }
      @Override
      public void onCancel() {
      }
      @Override
      public void onError() {
      }
   }
}
