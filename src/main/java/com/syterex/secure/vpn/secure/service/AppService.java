/*
 * Runs a background service that watches the VPN connection once a status broadcast reports it
 * connecting or connected. A screen receiver records screen on and off times, and starts or stops
 * a monitor thread that ticks once per second. The monitor samples the received-byte counter,
 * posts notification refreshes to a background looper, and sends numbered messages to a
 * main-looper handler that reconnects, stops or switches the VPN. When received traffic stalls, a
 * probe thread fetches a test URL from the current host; after three failures it pings related
 * servers and asks the handler to switch to the fastest one. The fields failCount, baseTraffic and
 * pingRunning and the static flags pinging and monitoring are shared between these threads, and
 * each gates the others.
 */
package com.syterex.secure.vpn.secure.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.signallab.lib.SignalHelper;
import com.signallab.lib.SignalService;
import com.syterex.secure.vpn.R;
import com.syterex.secure.vpn.secure.utils.net.HttpClients;

import app.ads.AdRequest2;
import app.ads.FileUtils;
import app.ads.NetUtils;
import app.ping.PingResult;
import app.startup.task.StatSubmitter;
import app.startup.task.StatTask;
import app.stats.AppInfoHelper;
import app.stats.AppUtils;
import app.stats.NotificationHelper;
import app.vpn.SignalStartCallback;
import app.vpn.VpnManager;
import app.vpn.VpnState;
import app.vpn.model.ServerInfo;
import app.vpn.model.ServerItem;
import app.vpn.sort.ItemComparator;
import com.syterex.secure.vpn.secure.app.config.ConfigManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class AppService extends Service{
    public Context context;
    public VpnManager vpnManager;
    public ScreenStatusReceiver receiver;
    public NotificationHelper notifier;

    /**
     * Starts true, so the monitor takes the screen-on branch until the first SCREEN_OFF broadcast;
     * the receiver recreates it if it is null.
     */
    public AtomicBoolean screenOn = new AtomicBoolean(true);
    /**
     * Zero until the first SCREEN_ON broadcast; the receiver compares against it to decide whether
     * the stats check runs.
     */
    public long lastScreenOnTime;
    /**
     * Set on SCREEN_OFF and reset to zero on SCREEN_ON; while it is zero the monitor skips the
     * screen-off disconnect check.
     */
    public long screenOffTime;

    public MonitorThread monitorThread;
    /**
     * Loop condition of MonitorThread; it is cleared before the thread is interrupted, so the
     * interrupted sleep returns and the loop exits on its next check.
     */
    public volatile static boolean monitoring;
    /**
     * Set when the monitor sends message 203 and read by message 201, so a queued reconnect is
     * dropped while that stop is in effect; the next 35-tick check that does not send 203 clears
     * it.
     */
    public boolean reconnectBlocked = false;
    /**
     * Bound to the background looper created in onCreate; in this class it only runs the
     * notification refresh.
     */
    public WorkHandler workHandler;
    public Looper looper;

    /**
     * Set by onStartCommand and cleared in onDestroy and onTaskRemoved; the receiver passes it
     * when cancelling the notification.
     */
    public static AppService instance;

    /**
     * True from the moment a server switch is requested until the switch finishes or is skipped;
     * while it is true the monitor starts no probe and schedules no reconnect, and a disconnect
     * clears it.
     */
    public AtomicBoolean pingRunning = new AtomicBoolean(false);
    /**
     * Created by the first probe with a 6-second timeout and reused by later probes.
     */
    public static HttpClients httpClient;
    /**
     * Consecutive failed probes. While it is above zero the stall check runs every 10 ticks
     * instead of 30, and at 3 the probe looks for a replacement server.
     */
    public AtomicInteger failCount = new AtomicInteger(0);
    /**
     * Received-byte counter (index 1 of the SignalHelper stats) at the last stall check; zero
     * means it has not been sampled yet for this connection.
     */
    public AtomicLong baseTraffic = new AtomicLong(0);
    /**
     * Set by PingThread.start and cleared when run ends, so the monitor starts a new probe only
     * after the previous one has finished.
     */
    public volatile static boolean pinging;
    /**
     * Time the network was last seen available, or the time of the last tick that was not
     * connected; the offline disconnect measures elapsed time from it.
     */
    public AtomicLong idleSince = new AtomicLong(0);

    /**
     * Buckets the time since install into whole hours: under one hour gives "<1", 24 or more gives
     * ">=24", and anything else gives the hour count, e.g. 5 h 40 min gives "5". Returns null when
     * the install time is not positive or is not in the past.
     */
    public Map<String, String> buildUsageParams() {
        long firstTime = AppInfoHelper.getInstallTime(context);
        if(firstTime > 0) {
            long diff = System.currentTimeMillis() - firstTime;
            if(diff > 0) {
                // Integer division truncates, so 59 minutes gives 0 and falls into the "<1"
                // bucket.
                int hours = (int)(diff / (60 * 60 * 1000));
                String time = "";
                if(hours <= 0) {
                    time = "<1";
                } else if(hours >= 24) {
                    time = ">=24";
                } else {
                    time = "" + hours;
                }
                Map<String, String> params = new HashMap<>();
                params.put("used_time", time);
                return params;
            }
        }
        return null;
    }

    public class MonitorThread extends Thread {
        /**
         * count is the tick number. Each periodic check fires only on ticks that are positive
         * multiples of its own period, so none of them fire on tick 0.
         */
        @Override
        public void run() {
            long count = 0;
            while (monitoring) {
                // Period in ticks of the reconnect check further down: 10 with the screen on, 40
                // with it off.
                int step = 10;
                if(screenOn.get()) {
                    // A NullPointerException from the lookup is ignored and the lookup is retried
                    // on the next tick.
                    if(notifier == null) {
                        try {
                            notifier = NotificationHelper.getInstance();
                        } catch (NullPointerException ignore) {
                        }
                    }
                    // Refreshes the notification on the background looper every tick while the
                    // screen is on.
                    workHandler.post(updateNotification);

                    if(vpnManager != null) {
                        if(failCount == null) {
                            failCount = new AtomicInteger(0);
                        }
                        if(baseTraffic == null) {
                            baseTraffic = new AtomicLong(0);
                        }
                        // A disconnected VPN clears the stall-detection state, so the next
                        // connection samples its baseline afresh.
                        if(!vpnManager.isConnected()) {
                            failCount.set(0);
                            baseTraffic.set(0);
                            pingRunning.set(false);
                        } else {
                            // The first connected tick takes the current received-byte count as
                            // the baseline.
                            if(baseTraffic.get() == 0) {
                                baseTraffic.set(SignalHelper.getInstance().getStat()[1]);
                            }
                            // The stall check normally runs every 30 ticks; after a failed probe
                            // it runs every 10, e.g. at ticks 10, 20 and 30 instead of 30 and 60.
                            int duration = 30;
                            if(failCount.get() > 0) {
                                duration = 10;
                            }
                            if(count > 0 && count % duration == 0) {
                                // no traffic received since the last check while the network is up
                                long diff = SignalHelper.getInstance().getStat()[1] - baseTraffic.get();
                                // Only a stall while the network is available starts a probe. Any
                                // new received bytes, or no network at all, reset failCount.
                                if(diff <= 0 && NetUtils.isNetworkAvailable(context)) {
                                    if(!pinging && !pingRunning.get()) {
                                        new PingThread().start();
                                    }
                                } else {
                                    failCount.set(0);
                                }
                                // Re-bases after each check, so the next interval counts only new
                                // traffic.
                                baseTraffic.set(SignalHelper.getInstance().getStat()[1]);
                            }
                        }
                    }
                } else {
                    // With the screen off, the screen-off duration is tested every 125 ticks; this
                    // branch calls vpnManager without a null check.
                    step = 40;
                    if(vpnManager.isConnected() && count > 0 && count % 125 == 0) {
                        if(screenOffTime > 0) {
                            long duration = System.currentTimeMillis() - screenOffTime;
                            // 1800000 ms is 30 minutes. Non-VIP users are always disconnected. VIP
                            // users are disconnected only when vpn_auto_disconnect_screen_off is
                            // stored as false, since the preference defaults to true for them.
                            if(duration >= 1800000) {
                                boolean isVip = AppUtils.isVip(context);
                                boolean disconnect = !isVip;
                                if(!disconnect) {
                                    SharedPreferences prefs = NetUtils.getPrefs(context, null);
                                    disconnect = !prefs.getBoolean("vpn_auto_disconnect_screen_off", isVip);
                                }
                                if(disconnect) {
                                    // Removing any queued 202 first keeps at most one disconnect
                                    // pending.
                                    handler.removeMessages(202);
                                    handler.sendEmptyMessage(202);
                                }
                            }
                        }
                    }
                }
                if(count > 0 && count % step == 0) {
                    // Skipped while a probe runs or a switch is pending.
                    if(!pingRunning.get() && !pinging) {
                        // marked as connected while the VPN service itself is no longer running
                        boolean needReconnect = !SignalService.isConnected() && vpnManager.currentServer != null
                                && VpnManager.state == VpnState.CONNECTED;
                        if(needReconnect) {
                            // With no other VPN and a network available, a reconnect (201) is
                            // scheduled 4 s later and replaces any already queued one; otherwise
                            // message 302 stops the VPN to IDLE.
                            if(!FileUtils.isOtherVpnRunning() && NetUtils.isNetworkAvailable(context)) {
                                handler.removeMessages(201);
                                handler.sendMessageDelayed(handler.obtainMessage(201), 4000);
                            } else {
                                try {
                                    handler.removeMessages(302);
                                    handler.obtainMessage(302).sendToTarget();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception from posting 302 ends the monitor loop.
                                    break;
                                }
                            }
                        }
                    }
                }

                // Runs every 35 ticks, and only on API levels below Lollipop. A connected,
                // unlocked current server with the VPN service running triggers 203 to stop the
                // VPN and sets reconnectBlocked so that a queued 201 is ignored; every other case
                // clears the block.
                if(count > 0 && count % 35  == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if(vpnManager.isConnected()) {
                        ServerItem serverItem = vpnManager.currentServer;
                        if(serverItem != null && serverItem.info != null && !serverItem.info.locked && AppUtils.isVpnServiceRunning(context)) {
                            reconnectBlocked = true;
                            handler.removeMessages(203);
                            handler.sendEmptyMessage(203);
                        } else {
                            reconnectBlocked = false;
                        }
                    } else {
                        reconnectBlocked = false;
                    }
                }

                // Offline check every 47 connected ticks. idleSince moves forward whenever the
                // network is up or the VPN is not connected, so it marks when the network was last
                // available.
                if(count > 0 && vpnManager.isConnected()) {
                    if(count % 47 == 0) {
                        if(!NetUtils.isNetworkAvailable(context) && idleSince.get() > 0) {
                            JSONObject offlineConfig = ConfigManager.getInstance().offlineConfig;
                            if(offlineConfig != null && offlineConfig.length() > 0) {
                                boolean enable = offlineConfig.optBoolean("enable", false);
                                if(enable) {
                                    // The limit is in minutes and defaults to 5; e.g. time 5
                                    // requires more than 300000 ms offline.
                                    int time = offlineConfig.optInt("time", 5);
                                    long duration = System.currentTimeMillis() - idleSince.get();
                                    if(duration > 60 * time * 1000) {
                                        // A queued 205 is removed for every user, but a new one is
                                        // sent only for non-VIP users.
                                        handler.removeMessages(205);
                                        if(!AppUtils.isVip(context)) {
                                            handler.sendEmptyMessage(205);
                                        }
                                    }
                                }
                            }
                        } else {
                            idleSince.set(System.currentTimeMillis());
                        }
                    }
                } else {
                    idleSince.set(System.currentTimeMillis());
                }

                // Every 307 ticks on a VIP server the stored VIP info is read. expire stays 0
                // unless its code is 0, so a missing or unparsable record counts as expired.
                if(count > 0 && count % 307 == 0) {
                    if(vpnManager != null) {
                        if(vpnManager.isConnected()) {
                            ServerItem serverItem = vpnManager.currentServer;
                            if(serverItem != null && serverItem.info != null) {
                                if(serverItem.info.vip) {
                                    JSONObject info = AppUtils.getVipInfo(context);
                                    long expire = 0;
                                    if(info != null && info.length() > 0) {
                                        try {
                                            if(info.getInt("code") == 0) {
                                                expire = info.getLong("expire");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if(!AppUtils.isVip(context) || System.currentTimeMillis() > expire) {
                                        // All pending messages, including a scheduled reconnect,
                                        // are dropped before 206 is sent, so none of them runs
                                        // after the stop.
                                        handler.removeCallbacksAndMessages(null);
                                        handler.sendEmptyMessage(206);
                                    }
                                }
                            }
                        }
                    }
                }
                // An interrupt only cuts the sleep short; count still advances, and the loop exits
                // if monitoring was cleared.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
            }
        }
    }

    /**
     * Probes the current server once over HTTP. After three consecutive failures it ranks related
     * servers by ping and hands the best one to the handler as message 401.
     */
    public class PingThread extends Thread {
        /**
         * Returns true after clearing failCount and baseTraffic if the VPN dropped while the probe
         * was waiting, so a stale result is not acted on.
         */
        public final boolean resetIfDisconnected() {
            if(vpnManager.isConnected()) {
                return false;
            }
            failCount.set(0);
            baseTraffic.set(0);
            return true;
        }

        /**
         * Runs the thread only when no probe is active; if pinging is already true this call does
         * nothing and the thread is never run.
         */
        @Override
        public synchronized void start() {
            if(!pinging) {
                pinging = true;
                super.start();
            }
        }

        @Override
        public void run() {
            try {
                ServerItem currentServer = vpnManager.currentServer;
                if(currentServer != null && currentServer.info != null) {
                    String host = currentServer.info.host;
                    // Requests port 81 on the server host, and the response body must equal a
                    // fixed string to count as success. An exception leaves result null, which
                    // counts as a failure.
                    String url = String.format(Locale.US, "http://%s:81/hello.txt", host);
                    String result = null;
                    try {
                        if(httpClient == null) {
                            httpClient = new HttpClients();
                            httpClient.timeoutMillis = 6000;
                        }
                        result = httpClient.get(url, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(resetIfDisconnected()) {
                        return;
                    }
                    if(!TextUtils.equals(result, "signal!\n")) {
                        // E.g. three stalled intervals in a row, each with a failed probe, raise
                        // failCount to 3, and related servers are tried for the first time.
                        failCount.set(failCount.get() + 1);
                        if(failCount.get() >= 3) {
                            List<ServerInfo> serverList =
                                    NetUtils.getRelatedServers(currentServer.info, vpnManager.serverConfig);
                            if(serverList != null && serverList.size() > 0) {
                                ArrayList<PingResult> pingResults = new ArrayList<>();
                                for(ServerInfo info : serverList) {
                                    pingResults.add(new PingResult(info.host, info.ip));
                                }
                                int[] ports = NetUtils.getPorts(
                                        vpnManager.serverConfig, currentServer.info.vip);
                                // Pings each related host on the configured ports; the delays are
                                // read back from the same PingResult objects afterwards.
                                SignalHelper.getInstance().testPing(pingResults, ports, 2);
                                if(resetIfDisconnected()) {
                                    pinging = false;
                                    return;
                                }
                                // When no server answered, nothing is switched and failCount stays
                                // at 3 or more, so the next failed probe tries again.
                                boolean hasDelay = NetUtils.anyHasDelay(pingResults);
                                if(hasDelay) {
                                    // Copies delays onto the ServerInfo objects by matching host
                                    // names, wraps them as items, sorts them with ItemComparator
                                    // and sends the first one as the switch target.
                                    for(PingResult pingResult : pingResults) {
                                        for(ServerInfo info : serverList) {
                                            if(TextUtils.equals(pingResult.host, info.host)) {
                                                info.delay = pingResult.delay;
                                            }
                                        }
                                    }
                                    List<ServerItem> items = new ArrayList<>();
                                    for(ServerInfo info : serverList) {
                                        ServerItem serverItem = new ServerItem();
                                        serverItem.info = info;
                                        items.add(serverItem);
                                    }
                                    Collections.sort(items, new ItemComparator());
                                    // Set before 401 is sent, so the monitor starts no probe or
                                    // reconnect until the handler clears it.
                                    pingRunning.set(true);
                                    Message switchMsg = handler.obtainMessage(401);
                                    switchMsg.obj = items.get(0);
                                    switchMsg.sendToTarget();
                                    failCount.set(0);
                                }
                            }
                        }
                    } else {
                        failCount.set(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit path, including the early returns.
                pinging = false;
            }
        }
    }

    public class ScreenStatusReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread. It records screen state and times for the monitor, and starts
         * or stops the monitor from VPN status broadcasts.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if(TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                if(screenOn == null) {
                    screenOn = new AtomicBoolean();
                }
                screenOn.set(true);

                // Stats are considered on the first screen-on, or when more than 60 s have passed
                // since the previous one (e.g. 90 s gives interval 90 and qualifies). A stat task
                // is then submitted only if no prompt time is stored or NetUtils.isExpired reports
                // it older than one hour.
                boolean checkStats = false;
                if(lastScreenOnTime == 0) {
                    checkStats = true;
                } else if(lastScreenOnTime > 0) {
                    long interval = (System.currentTimeMillis() - lastScreenOnTime) / 1000;
                    if(interval > 60) {
                        checkStats = true;
                    }
                }
                if(checkStats) {
                    try {
                        long lastPromptTime = AppInfoHelper.getLastPromptTime(AppService.this.context);
                        if(lastPromptTime <= 0 || NetUtils.isExpired(lastPromptTime, Calendar.HOUR_OF_DAY, 1)) {
                            StatSubmitter.getInstance().executor.submit(
                                    new StatTask(AppService.this.context.getApplicationContext()));
                        }
                    } catch (Exception ignore) {
                    }
                }
                lastScreenOnTime = System.currentTimeMillis();
                // Resetting screenOffTime to zero turns off the screen-off disconnect until the
                // next SCREEN_OFF.
                screenOffTime = 0;
            } else if(TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                if(screenOn == null) {
                    screenOn = new AtomicBoolean();
                }
                screenOn.set(false);
                screenOffTime = System.currentTimeMillis();
            } else if(TextUtils.equals(action, "com.signallab.thunder.vpn_status_change")) {
                if(vpnManager != null && (vpnManager.isConnecting() || vpnManager.isConnected())) {
                    // A monitor starts only if none exists, so repeated status broadcasts while
                    // connected do not create extra threads.
                    if(monitorThread == null) {
                        monitoring = true;
                        monitorThread = new MonitorThread();
                        Log.e("lllll......", "........monitorThread....." + "totalRxBytes....... :: "+TrafficStats.getTotalRxBytes());
                        monitorThread.start();
                    }
                } else {
                    // On disconnect the monitor is stopped and discarded, so the next connection
                    // starts a fresh one at count 0.
                    if(monitorThread != null) {
                        monitoring = false;
                        try {
                            monitorThread.interrupt();
                            monitorThread = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(notifier != null) {
                        notifier.cancelNotification(instance);
                    }
                }
            }
        }
    }

    /**
     * Runs on the background looper and does nothing unless the notifier, its manager and its
     * builder exist and speed notifications are enabled. Connected shows a foreground notification
     * with the state title, the server's flag and traffic text; disconnected and not dismissed
     * shows a tap-to-connect notification with the launcher icon; dismissed cancels it.
     */
    public Runnable updateNotification = new Runnable() {
        @Override
        public void run() {
            AppService service = AppService.this;
            NotificationHelper notifier = service.notifier;
            if (notifier == null || notifier.notificationManager == null || notifier.builder == null ||
                    !AppInfoHelper.isSpeedNotifyEnabled(NotificationHelper.appContext)) {
                return;
            }
            try {
                if (SignalService.isConnected()) {
                    // The title reads connecting when the VPN service is already up but the
                    // manager state is still CONNECTING.
                    int stateResId = R.string.op_connected;
                    if (VpnManager.state == VpnState.CONNECTING) {
                        stateResId = R.string.op_connecting;
                    }
                    // Clearing both flags re-arms the disconnected branch, so a later disconnect
                    // rebuilds the delete intent and shows the notification even if it was
                    // dismissed before.
                    notifier.deleteRequested = false;
                    notifier.notificationActive = false;
                    if (!notifier.foregroundActive) {
                        notifier.foregroundActive = true;
                    }
                    ServerItem currentServer = VpnManager.instance.currentServer;
                    if (currentServer != null) {
                        ServerInfo info = currentServer.info;
                        if (info != null) {
                            notifier.largeIcon = notifier.getFlag(info.countryCode);
                        }
                    }
                    String contentTitle = NotificationHelper.appContext.getResources().getString(stateResId);
                    notifier.showNotification(service, true, contentTitle, notifier.updateTrafficText(), notifier.largeIcon);
                } else if (!notifier.deleteRequested) {
                    notifier.foregroundActive = false;
                    // The delete intent is attached once per disconnected period;
                    // notificationActive stays true until the VPN connects again.
                    if (!notifier.notificationActive) {
                        notifier.notificationActive = true;
                        NotificationCompat.Builder builder = notifier.builder;
                        // broadcast sent when the notification is swiped away
                        Intent intent = new Intent();
                        intent.setAction("NotificationUtil");
                        intent.putExtra("secure_key_action", "secure_delete");
                        // Request code 2003 with FLAG_CANCEL_CURRENT replaces any earlier pending
                        // intent for this broadcast; newer Android versions require an explicit
                        // mutability flag.
                        PendingIntent deleteIntent = PendingIntent.getBroadcast(NotificationHelper.appContext, 2003,
                                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.setDeleteIntent(deleteIntent);
                    }
                    // The launcher bitmap is decoded once and cached under default_icon.
                    if (!notifier.flagCache.containsKey("default_icon")) {
                        Bitmap bitmap = notifier.largeIcon = BitmapFactory.decodeResource(
                                NotificationHelper.appContext.getResources(), R.mipmap.ic_launcher);
                        notifier.flagCache.put("default_icon", bitmap);
                    }
                    notifier.largeIcon = notifier.flagCache.get("default_icon");
                    String contentTitle = NotificationHelper.appContext.getResources().getString(R.string.op_tap_connect);
                    notifier.showNotification(service, false, contentTitle, notifier.updateTrafficText(), notifier.largeIcon);
                } else {
                    // Once the user has dismissed the notification while disconnected, it is
                    // cancelled on each refresh until the VPN connects again.
                    notifier.cancelNotification(service);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handler bound to the background looper; it adds no message handling of its own and in this
     * class is only used to post Runnables.
     */
    public class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {super.handleMessage(msg);
        }
    }

    /**
     * Creates the background looper and handler once, takes the shared VpnManager, and registers
     * the receiver. Screen on and off broadcasts reach only receivers registered at runtime like
     * this one.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        receiver = new ScreenStatusReceiver();
        vpnManager = VpnManager.instance;
        if (looper == null) {
            HandlerThread thread = new HandlerThread("IntentService[AppService]");
            thread.start();
            looper = thread.getLooper();
        }
        if (workHandler == null) {
            workHandler = new WorkHandler(looper);
        }
        IntentFilter filter = new IntentFilter("AppService");
        filter.addAction("com.signallab.thunder.vpn_status_change");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, the main
     * thread, so every case below runs there one at a time.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // service stopped unexpectedly while marked as connected
                case 201:
                    // Restarts only when reconnectBlocked is false and no other VPN is active;
                    // with another VPN active it stops to IDLE instead.
                    if(reconnectBlocked) {return;}
                    if (!FileUtils.isOtherVpnRunning()) {
                        android.util.Log.e("AppService", "Secure VPN interrupt, need to reconnect");
                        try {
                            vpnManager.restartVpn();
                        } catch (Exception ignore) {
                        }
                    } else {
                        android.util.Log.e("AppService", "Secure VPN interrupt and Another VPN is Running, no need to reconnect");
                        vpnManager.stopVpn(VpnState.IDLE);
                    }
                    break;
                // switch to the fastest similar server
                case 401:
                    if(vpnManager.isConnected()) {
                        try {
                            ServerItem item = (ServerItem) msg.obj;
                            // Switches only if the best server differs from the current one;
                            // pingRunning is then cleared when the connect succeeds or fails. In
                            // any other case, including the host matching the current one or a
                            // thrown exception, it is cleared here, so probing goes on.
                            if (!TextUtils.equals(vpnManager.currentServer.info.host, item.info.host)) {
                                AdRequest2.AdCallback callback = new AdRequest2.AdCallback() {
                                    @Override
                                    public void onError() {
                                        pingRunning.set(false);
                                    }

                                    @Override
                                    public void onSuccess(Object response) {
                                        pingRunning.set(false);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                };
                                // The chosen server becomes current before the config fetch that
                                // starts the new connection.
                                vpnManager.currentServer = item;
                                vpnManager.fetchServerConfig(new SignalStartCallback(vpnManager, callback));
                            } else {
                                pingRunning.set(false);
                            }
                        } catch (Exception ignore) {
                            pingRunning.set(false);
                        }
                    }
                    break;
                // Sent when the VPN service has stopped while another VPN runs or the network is
                // down; the VPN is set to IDLE without reconnecting.
                case 302:
                    android.util.Log.e("AppService", "Secure VPN interrupt\uff0cno need to resume");
                    vpnManager.stopVpn(VpnState.IDLE);
                    break;
                // offline for too long
                case 205:
                    if(vpnManager.isConnected()) {
                        buildUsageParams();
                        vpnManager.stopVpn();
                    }
                    break;
                // screen off for too long
                case 202:
                    if(vpnManager.isConnected()) {
                        buildUsageParams();
                        vpnManager.stopVpn();
                    }
                    break;
                // Sent by the monitor on API levels below Lollipop; reconnectBlocked stays set
                // while this stop takes effect.
                case 203:
                    if(vpnManager.isConnected()) {
                        buildUsageParams();
                        vpnManager.stopVpn();
                    }
                    break;
                // VIP status lost or expired on a VIP-only server
                case 206:
                    // Skipped while a connection attempt is still in progress.
                    if(vpnManager.isConnected() && !vpnManager.isConnecting()) {
                        vpnManager.stopVpn();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Pending messages are cleared first, so no queued reconnect, stop or notification refresh
     * runs after teardown.
     */
    @Override
    public void onDestroy() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if(workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        if(receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // The monitor and the work looper end with the service.
        if(monitorThread != null) {
            monitoring = false;
            monitorThread.interrupt();
            monitorThread = null;
        }
        // Quitting the looper ends the HandlerThread started in onCreate.
        if(looper != null) {
            looper.quit();
        }
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; instance is set
        // again on every start.
        instance = this;
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // On task removal the notification is kept while the VPN is still connected.
        if(notifier != null) {
            if(!SignalService.isConnected()) {
                notifier.cancelNotification(this);
            }
        }
        instance = null;
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns null, so the service cannot be bound and is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
