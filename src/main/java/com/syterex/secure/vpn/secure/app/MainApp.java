/*
 * Sets up the Application object. onCreate stores this instance in two static fields, configures
 * OneSignal, puts crashHandler in front of the previous default uncaught-exception handler and
 * starts VPN pinging. The ad helpers only act while VpnManager reports a connection: preloadAd and
 * scheduleBackAdTask pass work to the StatSubmitter queue, and handleActivityAd reads the full_ad
 * config. appHandler maps message codes 0 to 2 onto those helpers and onto ConfigManager.
 * onTerminate resets the shared stats objects and stops the submitter.
 */
package com.syterex.secure.vpn.secure.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.ActivityHelper;
import app.common.support.view.dialog.helper.DialogUtils;
import com.onesignal.OneSignal;
import com.syterex.secure.vpn.secure.app.config.ConfigManager;
import app.stats.StatManager;
import app.stats.AppUtils;
import app.base.BaseApplication;
import app.base.StatConfig;
import app.startup.task.StatSubmitter;
import app.base.task.PreloadTask;
import app.base.task.SchedulePromptTask;
import app.vpn.VpnManager;

import org.json.JSONObject;

public class MainApp extends BaseApplication {
    public static MainApp instance;
    @SuppressLint("HandlerLeak")
    private Handler appHandler =new Handler() {
        @Override
        public void handleMessage(Message message) {
            Object obj = message.obj;
            // Messages are ignored unless obj is an Activity that is not finishing. Throwable is
            // caught so that a failing task does not take down the main thread.
            if (obj instanceof Activity && !((Activity) obj).isFinishing()) {
                final Activity activity = (Activity) obj;
                boolean isConnected = VpnManager.peekInstance() != null && VpnManager.peekInstance().isConnected();
                try {
                    switch (message.what) {
                        case 0: //Schedule back ads
                            scheduleBackAdTask();
                            break;
                        case 1: //Preload ad
                            preloadAd(activity.getApplicationContext());
                            break;
                        case 2:
                            ConfigManager.getInstance();
                            break;
                        case 3:

                            break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };


    public long sessionStartTime = 0L;
    public  static MainApp applicationInstance;

    public static MainApp getApplicationInstance() {
        return applicationInstance;
    }

    /**
     * Submits a PreloadTask only when the VPN is connected and AppUtils.needsNetCheck returns true
     * for the context.
     */
    public void preloadAd(Context context) {

        VpnManager vpnManager = VpnManager.peekInstance();
        boolean isConnected = vpnManager != null && vpnManager.isConnected();
        if (isConnected && AppUtils.needsNetCheck(context)) {
            StatSubmitter.getInstance().submit(new PreloadTask(context));
        }

    }

    /**
     * Acts only while connected, with select mode 0 and server info present. It submits a prompt
     * task only for a negative quota, so a quota of -1 submits one and a quota of 0 does nothing.
     */
    public void scheduleBackAdTask() {
        VpnManager vpnManager = VpnManager.peekInstance();
        boolean isConnected = vpnManager != null && vpnManager.isConnected();
        if (!isConnected || vpnManager.getSelectMode() != 0) return;
        if (vpnManager.getCurrentServer() == null || vpnManager.getCurrentServer().info == null) {
            return;
        }
        int trafficQuota = vpnManager.getCurrentServer().info.trafficQuota;
        if (trafficQuota < 0) {
            StatSubmitter.getInstance().submit(new SchedulePromptTask(vpnManager.getCurrentServer().info.trafficQuota));
        }
    }

    public final void handleActivityAd(Activity activity) {

        if (AppUtils.isVip(activity)) return;

        // The session start time is set only once, on the first call where it is still zero or
        // less.
        if (sessionStartTime <= 0L) {
            sessionStartTime = System.currentTimeMillis();
        }
        try {
            DialogUtils.dismissDialog(activity, null);


        } catch (Exception e) {
        }
        // VIP users and a disabled ActivityHelper both stop here, but the session time and dialog
        // dismissal above have already run for non-VIP users.
        if (!ActivityHelper.isEnabled) return;

        final ConfigManager configManager = ConfigManager.getInstance();


        boolean isConnected = app.vpn.VpnManager.peekInstance() != null && app.vpn.VpnManager.peekInstance().isConnected();
        if (isConnected) {

            readFullAdConfig();
        }

    }
    /**
     * Reads back_switch_time from the full_ad object, with 60 used when the key is absent; a
     * missing config or object skips the read.
     */
    public final void readFullAdConfig() {

        org.json.JSONObject config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            JSONObject jsonObject = config.optJSONObject("full_ad");
            if (jsonObject != null) {
                final int sec = jsonObject.optInt("back_switch_time", 60);
            }
        }
    }

    public static Thread.UncaughtExceptionHandler defaultExceptionHandler;
    @SuppressLint("HandlerLeak")
    public static Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {


        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            String stack = null;
            // Only the top stack frame is checked; an exception with an empty stack trace always
            // goes to the saved default handler.
            if (ex != null && ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
                StackTraceElement element = ex.getStackTrace()[0];
                stack = element.toString();
            }
            if (!TextUtils.isEmpty(stack)
                    && (stack.contains("com.google.android.gms")
                    && ex.getMessage() != null
                    && ex.getMessage().contains("Results have already been set"))) {
                //do nothing
            } else {
                // If no previous default handler existed, the exception is dropped here.
                if (defaultExceptionHandler != null) {
                    defaultExceptionHandler.uncaughtException(thread, ex);
                }
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The first level sets logcat output to verbose and the second turns off on-screen log
        // alerts.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE,
                OneSignal.LOG_LEVEL.NONE);

        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_APP_ID");
        applicationInstance=this;
        sessionStartTime = 0L;
        // The previous handler must be saved before crashHandler is installed; otherwise
        // crashHandler would forward to itself.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        VpnManager.getInstance(this).startPing();
    }

    /**
     * This clears the shared stats singletons and stops the submitter's queue.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        StatConfig.getInstance().reset();
        StatManager.getInstance().clearStats();
        StatSubmitter.getInstance().stop();
    }
}
