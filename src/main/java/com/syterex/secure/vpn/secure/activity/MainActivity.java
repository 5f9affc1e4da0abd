/*
 * Drives the VPN home screen. It registers a listener with the shared VpnManager so that
 * connection state changes update the status view, the server flag and the dialogs. User taps on
 * the connect button, the server bar, the drawer rows and the exit dialog are turned into
 * VpnManager calls or new screens. Connect requests go through connectToBestServer, which picks a
 * server in automatic mode and calls connect 100 ms later; the system VPN consent result (request
 * 19) and the app-list result (request 1001) return through onActivityResult. A receiver for one
 * in-app broadcast action lets other components trigger refreshes, reconnects or auto-connects by
 * operation code. The listener is added in onCreate and removed in onDestroy, and the inherited
 * destroyed flag guards callbacks that may run after the screen is gone.
 */
package com.syterex.secure.vpn.secure.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.signallab.lib.SignalHelper;
import com.signallab.lib.SignalService;
import com.syterex.secure.vpn.R;
import com.syterex.secure.vpn.secure.AppOpenManager;
import com.syterex.secure.vpn.secure.app.MainApp;
import com.syterex.secure.vpn.secure.receiver.SignalReceiver;
import com.syterex.secure.vpn.secure.service.AppService;
import com.syterex.secure.vpn.secure.view.VpnStatusView;

import app.util.JsonParser;
import app.common.support.view.dialog.helper.DialogUtils;
import app.ActivityHelper;
import app.AdState;
import app.vpn.client.core.lib.connection.ServerFetchCallback;
import app.vpn.VpnManager;
import app.vpn.VpnState;
import app.vpn.client.core.lib.connection.listener.VpnListener;
import app.vpn.model.ServerInfo;
import app.vpn.model.ServerItem;
import app.stats.AppInfoHelper;
import app.stats.AppUtils;
import app.stats.ConnectSignal;
import app.stats.StatManager;
import app.ui.callbacks.MainInterstitialRunnable;
import app.ui.callbacks.NetSpeedToggleListener;
import app.vpn.client.core.lib.model.RefreshRecord;
import app.vpn.client.core.lib.model.VipInfo;
import app.model.ServerGroup;
import app.network.FeedbackUploader;
import app.network.UpdateChecker;
import app.network.VipStatusChecker;
import app.base.StatConfig;
import app.ui.toolbar.BaseActivity;
import app.ads.AdRequest2;
import app.ads.FileUtils;
import app.ads.NetUtils;
import app.ui.dialog.SignalDialog;
import app.ui.frame.DisconnectConfirmView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the exit-dialog buttons, the drawer rows, the server bar, the server image
 * and the menu icon, so every view registered in onCreate is dispatched there by id or by
 * identity.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Copied from StatConfig.coldStart in onCreate before onStart clears that flag, so it stays
     * true for the screen created by a cold start. While true, onResume and checkStartupTasks skip
     * config sync, user refresh, the visibility update and the update check; being static, it
     * keeps its value until the next onCreate.
     */
    public static boolean freshLaunch;
    public static long downloadedBytes;
    public static long uploadedBytes;
    public static int launchCount;
    public static int resumeCount;

    public DrawerLayout drawerLayout;
    public RelativeLayout shareLayout;
    public RelativeLayout rateLayout;
    public RelativeLayout proxySettingLayout;
    public RelativeLayout privacyLayout;
    public LinearLayout vipProfileLayout;
    public ImageView serverImage;
    public RelativeLayout bottomLayout;
    public TextView countryName;
    public VpnStatusView statusView;
    /**
     * Obtained in onCreate from the existing VpnManager singleton, or created from the application
     * context when none exists yet.
     */
    public VpnManager vpnManager;
    /**
     * Built lazily on the first onShowLoading call and reused afterwards, so its confirm and
     * cancel handlers are bound once.
     */
    public Dialog stopDialog;
    /**
     * Replaced on every onShowServerDialog, and the previous instance is dismissed first, so at
     * most one disconnect confirmation is referenced here.
     */
    public Dialog disconnectDialog;
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Registered in onCreate and unregistered and nulled in onDestroy; the null check there keeps
     * it from being unregistered twice.
     */
    public OperationReceiver receiver;
    /**
     * Last state seen by onStateChanged while the screen was alive; onResume compares it with the
     * manager's static state to detect changes that happened while the screen was away.
     */
    public VpnState state;
    public Switch speedSwitch;
    public Dialog exitDialog;
    public TextView yesButton;
    public TextView rateButton;
    public TextView noButton;
    /**
     * Counts FAIL states that came while the stored refresh record was present, successful and not
     * expired; onConnected resets it to zero.
     */
    public int failCount = 0;
    /**
     * Set by restartConnection and cleared by connectToBestServer; while true, onResume leaves the
     * status view's visibility and connect state as they are.
     */
    public boolean reconnecting = false;

    /**
     * Callbacks from VpnManager that drive this screen; onCreate adds it to the manager's listener
     * list and onDestroy removes it.
     */
    public VpnListener vpnListener = new VpnListener() {
        @Override
        public void onIdle() {
        }

        @Override
        public void onServerChanged(ServerItem server) {
            updateServerInfo();
        }

        @Override
        public void onPingEnabledChanged(boolean hasPingPermission) {
            // The connect button is enabled only while the manager reports ping permission; the
            // null check covers a status view whose button is absent.
            TextView textView = statusView.connectButton;
            if (null != textView) {
                textView.setEnabled(hasPingPermission);
            }
        }

        @Override
        public void onProgressDurationChanged(boolean isFastServer) {
            // Fast servers get a 1 s progress animation and others 30 s, which matches the 30 s
            // connect timeout the status view arms in the connecting state.
            int duration = isFastServer ? 1000 : 30000;
            statusView.setProgressDuration(duration);
        }

        @Override
        public void onPingStarted() {
            if (!destroyed) {
                statusView.getClass();
            }
        }

        @Override
        public void onPingResult(ServerItem server) {
        }

        @Override
        public void onPrepareVpn() {
            MainActivity mainActivity = MainActivity.this;
            try {
                // VpnService.prepare returns the system consent intent; its result comes back with
                // request code 19, and onActivityResult then calls connect.
                mainActivity.startActivityForResult(VpnService.prepare(mainActivity.vpnManager.context), 19);
            } catch (Exception e) {
                // If preparing or launching the consent screen throws, the manager is put back to
                // IDLE so the UI does not wait on a consent result that will not arrive.
                try {
                    mainActivity.vpnManager.setState(VpnState.IDLE);
                } catch (NullPointerException unused) {
                }
            }
        }

        @Override
        public void onReset() {
            VpnManager manager = vpnManager;
            // Falls back to automatic mode (selectMode 0) with the first non-VIP server, then
            // broadcasts operation 107; OperationReceiver answers it by restarting a live
            // connection or by connecting after 100 ms.
            manager.selectMode = 0;
            manager.setCurrentServer(NetUtils.getFirstItem(manager.serverConfig, false));
            AppUtils.sendOperationBroadcast(context, 107);
        }

        @Override
        public void onShowLoading() {
            // Shows a confirmation to stop an attempt in progress; confirming cancels the status
            // view animation, stops with IDLE and clears the dash reading.
            if (stopDialog == null) {
                DisconnectConfirmView confirmFrame = new DisconnectConfirmView(context);
                confirmFrame.setOnBtnClickListener(new DisconnectConfirmView.Listener() {
                    @Override
                    public void onCancel() {
                        DialogUtils.dismissDialog(context, stopDialog);
                    }

                    @Override
                    public void onConfirm() {
                        DialogUtils.dismissDialog(context, stopDialog);
                        statusView.cancelConnect();
                        vpnManager.stopVpn(VpnState.IDLE);
                        statusView.resetDashValue();
                    }
                });
                stopDialog = createDialog(confirmFrame, null);
            }
            DialogUtils.showDialog(context, stopDialog);
        }

        @Override
        public void onShowServerDialog() {
            // The old dialog is dismissed and dropped before a fresh one is built, and its confirm
            // button runs disconnectListener.
            DialogUtils.dismissDialog(context, disconnectDialog);
            disconnectDialog = null;
            DisconnectConfirmView frame = new DisconnectConfirmView(context);
            frame.setOnBtnClickListener(disconnectListener);
            disconnectDialog = createDialog(frame, null);
            DialogUtils.showDialog(context, disconnectDialog);
        }

        @Override
        public void onShowTipDialog() {
            // In automatic mode the server bar is first put back to the fast-servers placeholder,
            // so the tip dialog does not appear over a stale flag.
            if (vpnManager.selectMode == 0) {
                serverImage.setImageResource(R.drawable.icon_fast_servers);
                countryName.setText(getResources().getString(R.string.choose_server));
            }
            SignalDialog tipDialog = new SignalDialog(context);
            NetUtils.showView(tipDialog.titleView);
            tipDialog.titleView.setText(R.string.tip_tips);
            tipDialog.setMessage(R.string.tip_p2p_waring);
            // The positive button opens an external web page through ACTION_VIEW; if no app can
            // open it, the error is only logged and the dialog stays.
            tipDialog.setButton(DialogInterface.BUTTON_POSITIVE, R.string.tip_about_dmca, false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        MainActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://en.wikipedia.org/wiki/Digital_Millennium_Copyright_Act")));
                    } catch (Exception t) {
                        t.printStackTrace();
                    }
                }
            });
            tipDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.label_ok, false, null);
            DialogUtils.showDialog(context, tipDialog.create());
        }

        @Override
        public void onServiceInvalid() {
            Toast.makeText(context, R.string.label_services_invalid, Toast.LENGTH_LONG).show();
            statusView.getClass();
        }

        @Override
        public void onVpnPaused() {
            resetServerView();
        }

        @Override
        public void onVpnRefresh() {
            resetServerView();
        }

        @Override
        public void onVpnDisconnected() {
            // Records the time of this disconnect with a false flag, resets the server bar and
            // cancels queued stat messages.
            AppInfoHelper.saveLastConnected(context, System.currentTimeMillis(), false);
            resetServerView();
            StatManager statManager = StatManager.getInstance();
            statManager.handler.removeCallbacksAndMessages(null);
            long now = System.currentTimeMillis();
            VpnManager trackedManager = statManager.vpnManager;
            // A session that ended within 60 s of connectStartTime, with a known server and server
            // info, has its stats flushed. For example, a disconnect 30 s after the start flushes,
            // while one after 90 s, or one with no server info, clears the collected stats
            // instead.
            if (now - trackedManager.connectStartTime < 60000L) {
                ServerItem server = trackedManager.currentServer;
                if (server != null && server.info != null) {
                    statManager.flushStats();
                    return;
                }
            }
            statManager.currentStats.clear();
        }

        @Override
        public void onVpnStopping() {
            Context context = MainActivity.this.context;
            boolean fastConnect = MainActivity.this.vpnManager.hasRemainingQuota();
            Map<String, String> params = JsonParser.getStatParams(context);
            params.put("fast_connect", String.valueOf(fastConnect));
            // Clears every pending callback on the activity handler, including a scheduled
            // statusCheckRunnable, and the stat manager's queued messages and stats before the VPN
            // stops.
            MainActivity.this.handler.removeCallbacksAndMessages(null);
            StatManager statManager = StatManager.getInstance();
            statManager.handler.removeCallbacksAndMessages(null);
            statManager.currentStats.clear();
        }

        @Override
        public void onConnected(ServerItem s) {
            Context activity = MainActivity.this.context;
            VpnManager manager = MainActivity.this.vpnManager;
            long connectTime = manager.connectDuration;
            int failNum = manager.failCount;
            boolean fastConnect = manager.hasRemainingQuota();
            // The timing and context entries are filled only for a non-negative connect duration
            // of at most 35 s once truncated to whole seconds.
            if (connectTime >= 0L) {
                Bundle bundle = new Bundle();
                Map<String, String> params = new HashMap<>();

                bundle.putLong("connect_time", connectTime);
                params.put("connect_time", String.valueOf(connectTime));

                bundle.putInt("FailNum", failNum);
                params.put("FailNum", String.valueOf(failNum));

                int seconds = (int) (connectTime / 1000L);
                // Buckets by whole seconds: 4800 ms gives 4 and "<5s", 7400 ms gives 7 and
                // "5-10s", 20000 ms gives 20 and ">10s", and 36000 ms gives 36 and no entries.
                if (seconds <= 35) {
                    if (seconds <= 5) {
                        bundle.putString("less_five", "<5s");
                        params.put("less_five", "<5s");
                    } else if (seconds > 5 && seconds <= 10) {
                        bundle.putString("five_ten", "5-10s");
                        params.put("five_ten", "5-10s");
                    } else {
                        bundle.putString("greater_ten", ">10s");
                        params.put("greater_ten", ">10s");
                    }

                    String isNewUser = String.valueOf(AppInfoHelper.isNewUser(activity));
                    bundle.putString("isNewUser", isNewUser);
                    params.put("isNewUser", isNewUser);

                    String country = AppUtils.getCountryCode(activity);
                    bundle.putString("country", country);
                    params.put("country", country);

                    String vip = String.valueOf(AppUtils.isVip(activity));
                    bundle.putString("vip", vip);
                    params.put("vip", vip);

                    String netType = NetUtils.getNetworkType(activity);
                    bundle.putString("net_type", netType);
                    params.put("net_type", netType);

                    bundle.putString("fast_connect", String.valueOf(fastConnect));
                    params.put("fast_connect", String.valueOf(fastConnect));

                    Map<String, String> statInfo = new HashMap<>();
                    statInfo.put("conn", "success");
                }
            }
            // A successful connect resets the three failure counters: refresh failures, the
            // manager's pending reconnect count (which also clears the manager's reconnecting
            // flag) and this screen's fail count.
            int refreshFails = MainActivity.this.refreshFailCount;
            if (refreshFails > 0) {
                new HashMap<String, String>().put("FailNum", String.valueOf(refreshFails));
                MainActivity.this.refreshFailCount = 0;
            }
            int reconnectFails = MainActivity.this.vpnManager.pendingCount;
            if (reconnectFails > 0) {
                new HashMap<String, String>().put("FailNum", String.valueOf(reconnectFails));
                manager.reconnecting = false;
                manager.pendingCount = 0;
            }
            int fails = MainActivity.this.failCount;
            if (fails > 0) {
                new HashMap<String, String>().put("FailNum", String.valueOf(fails));
                MainActivity.this.failCount = 0;
            }
            // Re-arms the one-shot status check for 60 s after connecting; removing it first keeps
            // repeated connects from stacking several checks.
            handler.removeCallbacks(statusCheckRunnable);
            handler.postDelayed(statusCheckRunnable, 60000L);
            StatManager statManager = StatManager.getInstance();
            VpnManager trackedManager = statManager.vpnManager;
            // A short connection with a known server queues stat message 3 ten seconds later,
            // carrying the manager's fail count in arg1 and replacing any queued one; every other
            // case clears the collected stats.
            if (trackedManager != null && trackedManager.connectDuration < 60000L) {
                ServerItem server = trackedManager.currentServer;
                if (server != null && server.info != null) {
                    statManager.handler.removeMessages(3);
                    Message message = statManager.handler.obtainMessage(3);
                    message.arg1 = statManager.vpnManager.failCount;
                    statManager.handler.sendMessageDelayed(message, 10000L);
                    return;
                }
            }
            statManager.currentStats.clear();
        }

        @Override
        public void onStateChanged(VpnState newState) {
            VpnState fail = VpnState.FAIL;
            VpnState connecting = VpnState.CONNECTING;
            MainActivity mainActivity = MainActivity.this;
            // Ignored once the activity is destroyed, because the manager's listener list can
            // still call in before onDestroy removes it.
            if (!mainActivity.destroyed) {
                mainActivity.state = newState;
                boolean autoConnect = mainActivity.vpnManager.autoSwitch;
                RefreshRecord refreshRecord = null;
                // While auto-switch is on, a CONNECTING state does not redraw the status view;
                // only the server image lock below applies.
                if (!autoConnect || newState != connecting) {
                    VpnStatusView view = mainActivity.statusView;
                    VpnState netError = VpnState.NET_ERROR;
                    VpnState disconnect = VpnState.DISCONNECT;
                    VpnState connected = VpnState.CONNECTED;
                    // Drops the status view's pending callbacks, including an earlier connect
                    // timeout, before the state-specific steps below re-arm what they need.
                    view.handler.removeCallbacksAndMessages(null);
                    view.connectButton.setEnabled(true);
                    // The status view gets the manager singleton lazily from its own context when
                    // it has none.
                    if (view.vpnManager == null) {
                        Context context = view.context;
                        if (context != null) {
                            view.vpnManager = VpnManager.getInstance(context.getApplicationContext());
                        }
                    }
                    VpnManager manager = view.vpnManager;
                    if (manager != null) {
                        // The branches below read the manager's static state, not the newState
                        // argument, so they reflect whatever state is current by now.
                        VpnState current = VpnManager.state;
                        VpnState idle = VpnState.IDLE;
                        if (current == idle) {
                            if (SignalService.isConnected()) {
                                view.startTimer();
                            } else {
                                view.setDashValue(-1);
                                view.connectTimeView.setText("00:00:00");
                                view.stopTimer();
                            }
                        } else if (current == connecting) {
                            Log.e("kkkkkkkkk", "onStateChanged: setAnimation");
                            // Entering CONNECTING arms the status view's 30 s connect timeout
                            // task.
                            view.handler.postDelayed(view.connectTimeoutTask, 30000L);
                        } else if (current == connected) {
                            view.startTimer();
                        } else if (current == VpnState.ERROR) {
                            // ERROR and FAIL both tear the connection down through disconnect with
                            // no callback.
                            manager.disconnect(null);
                        } else if (current == fail) {
                            manager.disconnect(null);
                        } else if (current == disconnect) {
                            view.setDashValue(-1);
                            view.connectTimeView.setText("00:00:00");
                            view.stopTimer();
                        }
                        view.progressIndicator.setVisibility(View.VISIBLE);
                        // Chooses the label and background image. Connected gives op_connected and
                        // ic_connected with no spinner; CONNECTING gives op_connecting with the
                        // spinner; DISCONNECT, NET_ERROR and IDLE give op_connect and image_1 with
                        // no spinner; a CONNECTED state while the manager is not connected gives
                        // op_retry only when SignalService reports a connection; any other state
                        // gives op_retry with the spinner left visible.
                        VpnState latest = VpnManager.state;
                        boolean isConnected = view.vpnManager.isConnected();
                        int textRes = R.string.op_connect;
                        int imageRes = R.drawable.image_1;
                        if (!isConnected) {
                            if (latest == connecting) {
                                view.progressIndicator.setVisibility(View.VISIBLE);
                                textRes = R.string.op_connecting;
                            } else if (latest != disconnect && latest != netError) {
                                if (latest != idle) {
                                    if (latest == connected) {
                                        if (!SignalService.isConnected()) {
                                            view.progressIndicator.setVisibility(View.GONE);
                                        } else {
                                            textRes = R.string.op_retry;
                                            imageRes = R.drawable.ic_connected;
                                        }
                                    } else {
                                        textRes = R.string.op_retry;
                                        imageRes = R.drawable.ic_connected;
                                    }
                                } else {
                                    view.progressIndicator.setVisibility(View.GONE);
                                }
                            } else {
                                view.progressIndicator.setVisibility(View.GONE);
                            }
                        } else {
                            view.progressIndicator.setVisibility(View.GONE);
                            textRes = R.string.op_connected;
                            imageRes = R.drawable.ic_connected;
                        }
                        view.connectButton.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.con_disco_bg));
                        view.bgCircleLayout.setBackgroundDrawable(view.getResources().getDrawable(imageRes));
                        view.connectButton.setText(textRes);
                        view.updateConnectState();
                    }
                }
                // The server picker is disabled and dimmed during CONNECTING, and is enabled and
                // fully opaque for every other state.
                if (newState == connecting) {
                    View imageView = MainActivity.this.serverImage;
                    if (imageView != null) {
                        imageView.setEnabled(false);
                    }
                    MainActivity.this.serverImage.setAlpha(0.5f);
                    return;
                }
                View imageView = MainActivity.this.serverImage;
                if (imageView != null) {
                    imageView.setEnabled(true);
                }
                MainActivity.this.serverImage.setAlpha(1f);
                // Only FAIL goes on to update the failure counters.
                if (newState != fail) {
                    return;
                }
                // The last manual refresh is kept in preferences as JSON with isSuccessed and
                // refreshTime; a parse error leaves the record null.
                String recordJson = NetUtils.getPrefs(mainActivity.context, null).getString("vpn_service_manual_refresh_time", "");
                boolean needRefresh = false;
                if (!TextUtils.isEmpty(recordJson)) {
                    try {
                        JSONObject json = new JSONObject(recordJson);
                        RefreshRecord record = new RefreshRecord();
                        record.success = json.getBoolean("isSuccessed");
                        record.refreshTime = json.getLong("refreshTime");
                        refreshRecord = record;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A refresh is counted as needed when there is no record, the last refresh failed,
                // its time is zero, or NetUtils.isExpired reports it as past the 12/5 limit. That
                // case increments refreshFailCount; otherwise failCount is incremented, and
                // onConnected reports and resets both.
                if (refreshRecord == null || !refreshRecord.success || refreshRecord.refreshTime == 0
                        || NetUtils.isExpired(refreshRecord.refreshTime, 12, 5)) {
                    needRefresh = true;
                }

                if (needRefresh) {
                    mainActivity.refreshFailCount++;
                    mainActivity.statusView.getClass();
                    return;
                }
                mainActivity.failCount++;
                mainActivity.statusView.getClass();
            }
        }
    };

    /**
     * Runs when the user confirms or cancels the disconnect dialog shown by onShowServerDialog.
     */
    public DisconnectConfirmView.Listener disconnectListener = new DisconnectConfirmView.Listener() {
        @Override
        public void onCancel() {
            DialogUtils.dismissDialog(context, disconnectDialog);
        }

        @Override
        public void onConfirm() {
            final ServerItem server = vpnManager.currentServer;
            // Requires a current server with info. The flag id comes from the drawable named
            // "flag_" plus the lowercase country code, and getIdentifier returns 0 when no such
            // drawable exists.
            final int flagId = context.getResources().getIdentifier("flag_" + server.info.countryCode.toLowerCase(Locale.US), "drawable", context.getPackageName());
            DialogUtils.dismissDialog(context, disconnectDialog);
            if (!AppUtils.isVip(context)) {
                // Non-VIP users see the disconnect summary 60 ms after confirming, computed from
                // the same server captured above and the connected time taken before disconnecting
                // clears it; the runnable does nothing once the activity is destroyed.
                final String conTime = getConnectedTime();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        MainActivity mainActivity = MainActivity.this;
                        ServerInfo serverInfo = server.info;
                        String countryCode = serverInfo.countryCode;
                        String ip = serverInfo.ip;

                        Intent intent = new Intent(mainActivity, DisconnectDetailActivity.class);
                        intent.putExtra("countryname", countryCode);
                        intent.putExtra("ipaddress", ip);
                        intent.putExtra("con_time", conTime);
                        intent.putExtra("drawable", flagId);
                        mainActivity.startActivity(intent);
                    }
                }, 60L);
            }
            // Traffic total is the sum of the first two entries of the helper's stat array, and
            // seconds is the time since the stored connect time. For example, a connect 120 s ago
            // with entries 3000000 and 1000000 gives 120 s and 4000000 bytes, which is within the
            // limits below.
            long[] stat = SignalHelper.getInstance().getStat();
            long connectTime = AppInfoHelper.getConnectTime(context);
            if (connectTime > 0L) {
                int seconds = (int) ((System.currentTimeMillis() - connectTime) / 1000L);
                if (seconds > 0) {
                    long totalBytes = 0L;
                    if (stat != null && stat.length >= 2) {
                        totalBytes = stat[1] + stat[0];
                    }
                    // Durations under a day and traffic up to 1 TiB only
                    if (seconds >= 0 && seconds < 86400 && totalBytes <= 1099511627776L) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("connect_time", seconds);
                        bundle.putLong("connect_data", totalBytes);
                        new HashMap<String, String>().put("speed", JsonParser.formatSpeed(seconds, totalBytes));
                    }
                    VpnManager manager = vpnManager;
                    long trafficBytes;
                    // A second measure takes the device-wide TrafficStats deltas since the
                    // manager's baselines; a baseline of -1 or any exception gives 0, and a zero
                    // total skips the speed entry.
                    if (manager.rxBytesAtStart != -1L && manager.txBytesAtStart != -1L) {
                        try {
                            long txBytes = TrafficStats.getTotalTxBytes() - manager.txBytesAtStart;
                            trafficBytes = TrafficStats.getTotalRxBytes() - manager.rxBytesAtStart + txBytes;
                        } catch (Exception e) {
                            trafficBytes = 0L;
                        }
                    } else {
                        trafficBytes = 0L;
                    }
                    if (trafficBytes > 0L) {
                        if (seconds >= 0 && seconds < 86400 && trafficBytes <= 1099511627776L) {
                            new HashMap<String, String>().put("speed", JsonParser.formatSpeed(seconds, trafficBytes));
                        }
                    }
                }
            }
            VpnManager manager = vpnManager;
            // DISCONNECT is set before the disconnect call so listeners see the new state first,
            // and the ServerFetchCallback wraps the same manager.
            manager.setState(VpnState.DISCONNECT);
            manager.disconnect(new ServerFetchCallback(manager));
            if (vpnManager.selectMode == 0) {
                serverImage.setImageResource(R.drawable.icon_fast_servers);
                countryName.setText(getResources().getString(R.string.choose_server));
            }
            // When speed notifications are on, the service's notification is refreshed; any
            // throwable, such as no running service instance, is ignored.
            if (AppInfoHelper.isSpeedNotifyEnabled(context)) {
                try {
                    Log.e("kkkkkkkkkkk", "..........disconnectttttt............");
                    AppService.instance.updateNotification.run();
                } catch (Throwable unused) {
                }
            }
            statusView.resetDashValue();
        }
    };

    /**
     * Handed to the status view in onCreate and ensureStatusView, so a tap on the connect button
     * goes through connectToBestServer.
     */
    public ConnectSignal signalImpl = new ConnectSignal() {
        @Override
        public void onConnectClick() {
            connectToBestServer();
        }
    };

    /**
     * Posted 60 s after each connect; it starts one config sync when the screen is alive and still
     * connected, and does not reschedule itself, while errors are swallowed.
     */
    public Runnable statusCheckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                MainActivity activity = MainActivity.this;
                if (!activity.destroyed && activity.vpnManager.isConnected()) {
                    AppUtils.startConfigSync(MainActivity.this.context, false);
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Counts FAIL states that came while the stored refresh record was missing, failed or expired;
     * onConnected resets it.
     */
    public int refreshFailCount = 0;

    /**
     * Tries the store app's market URI first and falls back to the web listing when no activity
     * handles it; the fallback launch itself is not guarded.
     */
    public void openStore() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException exc) {
            exc.printStackTrace();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 19 with RESULT_OK is the granted VPN consent, and request 1001 with RESULT_OK
        // comes back from the proxy app list and restarts a live connection; restartConnection
        // does nothing when not connected. Every other result goes to the superclass.
        if (requestCode == 19 && resultCode == RESULT_OK) {
            vpnManager.connect();
        } else if (requestCode != 1001 || resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            statusView.getClass();
            restartConnection();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press, and it only closes the drawer.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // With no loaded interstitial the exit screen is opened; otherwise the ad is shown and
        // the exit screen follows 1 s later.
        InterstitialAd interstitialAd = ActivityHelper.interstitialAd;
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            startActivity(new Intent(this, ExitActivity.class));
            return;
        }

        ActivityHelper.showInterstitial(this);
        new Handler().postDelayed(new MainInterstitialRunnable(this), 1000L);
    }

    @Override
    public void onClick(View view) {
        // The exit dialog's yes button marks the app as exiting and finishes every activity in
        // this task.
        if (view.getId() == R.id.yes) {
            AdState.isExiting = true;
            finishAffinity();
        } else if (view.getId() == R.id.no) {
            exitDialog.dismiss();

        } else if (view.getId() == R.id.rateus) {
            openStore();
            exitDialog.dismiss();
        } else if (view == shareLayout) {
            try {

                // Shares a plain-text message with the app's store link through the system
                // chooser; any failure is ignored.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Secure Vpn");
                String shareMessage = "\n" + getResources().getString(R.string.shareAppMessage) + "\n\n";
                shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + getPackageName() + "\n\n";
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(intent, "choose one"));
            } catch (Exception e) {
            }

        } else if (view == rateLayout) {
            openStore();
        } else if (view == privacyLayout) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy.html"));
                startActivity(browserIntent);
            } catch (android.content.ActivityNotFoundException anfe) {
                Toast.makeText(this, "No application can handle this request"
                        + " Please install a web browser", Toast.LENGTH_LONG).show();
                anfe.printStackTrace();

            }
        } else if (view == proxySettingLayout) {
            // The first tap records tap_menu_icon in preferences, which onResume reads; the app
            // list opens with request code 1001.
            if (!NetUtils.getPrefs(this.context, null).getBoolean("tap_menu_icon", false)) {
                SharedPreferences.Editor edit = NetUtils.getPrefs(this.context, null).edit();
                edit.putBoolean("tap_menu_icon", true);
                edit.apply();
            }
            startActivityForResult(new Intent(this.context, ProxyAppListActivity.class), 1001);


        } else if (view == bottomLayout) {

            // The server list cannot open while a connection attempt is in progress; the first tap
            // records tap_server_icon.
            if (!this.vpnManager.isConnecting()) {
                if (!NetUtils.getPrefs(this.context, null).getBoolean("tap_server_icon", false)) {
                    SharedPreferences.Editor edit = NetUtils.getPrefs(this.context, null).edit();
                    edit.putBoolean("tap_server_icon", true);
                    edit.apply();
                }

                this.statusView.getClass();
                startActivity(new Intent(this, ServerActivity.class));

            }
        } else if (view.getId() == R.id.menu_left) {
            // The menu icon toggles the drawer and returns, so it skips the delayed close below.
            if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                this.drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                this.drawerLayout.openDrawer(GravityCompat.START);
            }
            return;
        }

        // Every other branch, the exit-dialog buttons included, falls through to a drawer close
        // 400 ms later that looks the drawer up by id again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }, 400L);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // Clears the interstitial-shown and exiting flags so a new home screen starts with fresh
        // ad and exit state.
        ActivityHelper.interstitialShown = false;
        AdState.isExiting = false;
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
        // Must run before onStart, which clears StatConfig.coldStart; taken later, this snapshot
        // would always be false.
        freshLaunch = StatConfig.coldStart;
        // The exit dialog is built once with a transparent window and cannot be cancelled, so only
        // its yes, rate and no buttons close it.
        exitDialog = new Dialog(this);
        exitDialog.setContentView(R.layout.exitdialog);
        exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        exitDialog.setCancelable(false);
        yesButton = (TextView) exitDialog.findViewById(R.id.yes);
        rateButton = (TextView) exitDialog.findViewById(R.id.rateus);
        noButton = (TextView) exitDialog.findViewById(R.id.no);
        yesButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        if (getActionBar() != null) {
            getActionBar().setDisplayShowTitleEnabled(false);
        }
        // Reuses the manager singleton when one exists, so this screen shares state with the
        // services that use it.
        vpnManager = VpnManager.instance;
        if (vpnManager == null) {
            vpnManager = VpnManager.getInstance(getApplicationContext());
        }
        VpnManager manager = vpnManager;
        VpnListener listener = vpnListener;
        // indexOfListener returns -1 when absent, so the same listener object is never added twice
        // to the manager.
        if (manager.indexOfListener(listener) == -1) {
            manager.listeners.add(listener);
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        statusView = (VpnStatusView) findViewById(R.id.vpn_status_view);
        statusView.setSignalImpl(signalImpl);
        shareLayout = (RelativeLayout) findViewById(R.id.menu_share);
        rateLayout = (RelativeLayout) findViewById(R.id.rate_app);
        privacyLayout = (RelativeLayout) findViewById(R.id.privacypolicy);
        proxySettingLayout = (RelativeLayout) findViewById(R.id.menu_vpn_setting);
        serverImage = (ImageView) findViewById(R.id.img_server);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        countryName = (TextView) findViewById(R.id.country_name);
        vipProfileLayout = (LinearLayout) findViewById(R.id.menu_vip_profile_layout);
        // All these views share this activity as click listener and are told apart in onClick by
        // identity or id.
        View[] views = {bottomLayout, shareLayout, rateLayout, privacyLayout, proxySettingLayout, serverImage,
                vipProfileLayout, findViewById(R.id.menu_left)};
        for (int i = 0; i < views.length; i++) {
            views[i].setOnClickListener(this);
        }
        // Fills the server bar from the manager's current server before any listener callback
        // arrives.
        updateServerInfo();
        receiver = new OperationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("secure_handler_operation_on_mainactivity");
        // Only the app's own broadcasts (and the system's) reach it, where the platform can say so.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        speedSwitch = (Switch) findViewById(R.id.switch_image);
        // The listener is attached before setChecked, so restoring the saved preference also calls
        // it when the value changes the switch.
        speedSwitch.setOnCheckedChangeListener(new NetSpeedToggleListener(this));
        speedSwitch.setChecked(AppInfoHelper.isSpeedNotifyEnabled(context));
        // An intent with an action logs one home-screen event; one with no action logs the other,
        // and on a cold start it also shows the interstitial and creates an AppOpenManager from
        // the application when none exists yet.
        String action = getIntent().getAction();
        if (action != null) {
            Log.e("i----", "onCreate: ....................." + action);
            Log.e("event---", "vpn_homescreen_from_notification");
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle eventBundle = new Bundle();
            firebaseAnalytics.logEvent("vpn_homescreen_from_notification", eventBundle);
        } else {
            Log.e("event---", "vpn_homescreen_new");
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle eventBundle = new Bundle();
            firebaseAnalytics.logEvent("vpn_homescreen_new", eventBundle);
            if (freshLaunch) {
                Log.e("i----", "already app not running");
                ActivityHelper.showInterstitial(this);
                if (AppOpenManager.instance == null) {
                    MainApp app = MainApp.instance;
                    if (app != null) {
                        new AppOpenManager(app);
                    }
                }
            } else {
                Log.e("i----", "already app running");
            }
        }
    }

    /**
     * Lifecycle callbacks call this before touching statusView, so the view is found and given
     * signalImpl even if it was not set yet.
     */
    public final void ensureStatusView() {
        if (this.statusView == null) {
            this.statusView = (VpnStatusView) findViewById(R.id.vpn_status_view);
            this.statusView.setSignalImpl(this.signalImpl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return true;
    }

    @Override
    public boolean isAdSupported() {
        return true;
    }

    /**
     * Returns false without doing anything when not connected, so operation 107 can fall back to a
     * plain connect. Otherwise it flags reconnecting, hides the timer and ping views after 400 ms
     * if still connected, and disconnects; on success the state goes to IDLE and
     * connectToBestServer runs 240 ms later, which itself waits 100 ms, so the new connect comes
     * about 340 ms after the disconnect succeeds.
     */
    public boolean restartConnection() {
        if (!this.vpnManager.isConnected()) {
            return false;
        }
        this.reconnecting = true;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (vpnManager.isConnected()) {
                    if (MainActivity.this.destroyed) {
                        return;
                    }
                    MainActivity mainActivity = MainActivity.this;
                    VpnStatusView view = mainActivity.statusView;

                    view.stopTimer();
                    ServerItem server = view.vpnManager.currentServer;
                    if (server != null) {
                        ServerInfo info = server.info;
                    }
                    NetUtils.hideView(view.connectTimeView);
                    NetUtils.hideView(view.pingDelayView);
                    NetUtils.hideView(view.pingDelayUnitView);
                }
            }
        }, 400L);

        this.vpnManager.disconnect(new AdRequest2.AdCallback() {
            @Override
            public void onError() {
            }

            @Override
            public void onSuccess(Object value) {
                vpnManager.setState(VpnState.IDLE);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectToBestServer();
                    }
                }, 240L);
            }

            @Override
            public void onCancel() {
            }
        });
        return true;
    }

    /**
     * Shows the fast-servers placeholder only in automatic mode and only when the manager's state
     * is neither CONNECTED nor CONNECTING, so a live or starting connection keeps its flag.
     */
    public void resetServerView() {
        if (this.vpnManager.selectMode == 0 && VpnManager.state != VpnState.CONNECTED
                && VpnManager.state != VpnState.CONNECTING) {
            serverImage.setImageResource(R.drawable.icon_fast_servers);
            countryName.setText(getResources().getString(R.string.choose_server));
        }
    }

    /**
     * Handles the in-app operation broadcast: 100, 103 and 106 (with a code extra) refresh user
     * info; 101 may show an update notice; 107 restarts or starts a connection; 108 auto-connects
     * when idle. 102, 104 and unknown codes do nothing.
     */
    public class OperationReceiver extends BroadcastReceiver {
        private OperationReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!MainActivity.this.destroyed && TextUtils.equals(intent.getAction(), "secure_handler_operation_on_mainactivity")) {
                // A missing operation extra reads as -1, which matches no branch below.
                int operation = intent.getIntExtra("operation", -1);
                if (operation == 100) {
                    MainActivity.this.refreshUserInfo();
                } else if (operation == 101) {
                    String updates = intent.getStringExtra("updates");
                    // The update notice appears only when the payload parses and
                    // update_switch_show is false in preferences.
                    if (!TextUtils.isEmpty(updates) && JsonParser.parseUpdateResult(updates) != null) {
                        MainActivity mainActivity = MainActivity.this;
                        if (!mainActivity.destroyed && !NetUtils.getPrefs(mainActivity.context, null).getBoolean("update_switch_show", false)) {
                            NetUtils.showUpdateNotice(mainActivity.context);
                        }
                    }
                } else if (operation == 102) {
                    // nothing to do for this operation
                } else if (operation == 103) {
                    MainActivity.this.refreshUserInfo();
                } else if (operation != 104) {
                    if (operation == 106) {
                        // Operation 106 refreshes only when the broadcast carries a code extra.
                        if (intent.getIntExtra("code", -1) != -1) {
                            MainActivity.this.refreshUserInfo();
                        }
                    } else if (operation == 107) {
                        MainActivity.this.statusView.getClass();
                        // When there is no live connection to restart, connect runs 100 ms later.
                        if (!MainActivity.this.restartConnection()) {
                            MainActivity.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.vpnManager.connect();
                                }
                            }, 100L);
                        }
                    } else if (operation == 108) {
                        VpnManager manager = MainActivity.this.vpnManager;
                        // Auto-connect runs only when the manager is neither connecting nor
                        // connected. It picks the first server for the user's VIP status, switches
                        // to automatic mode, posts the server-changed notice on the manager's
                        // handler and connects; no server or no server info leaves everything
                        // unchanged.
                        if (manager != null && !manager.isConnecting() && !MainActivity.this.vpnManager.isConnected()) {
                            MainActivity mainActivity2 = MainActivity.this;
                            ServerItem server = NetUtils.getFirstItem(mainActivity2.vpnManager.serverConfig, AppUtils.isVip(mainActivity2.context));
                            if (server != null && server.info != null) {
                                manager.selectMode = 0;
                                manager.currentServer = server;
                                manager.handler.post(manager.new NotifyServerChanged());
                                MainActivity.this.vpnManager.connect();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Formats the time since the stored connect time as HH:MM:SS, with days folded into hours. A
     * missing time is stored as now and gives "00:00:00", and a clock that moved backwards also
     * gives zero and stores now.
     */
    public String getConnectedTime() {
        long connectTime = AppInfoHelper.getConnectTime(this);
        long seconds = 0L;
        if (connectTime <= 0L) {
            connectTime = System.currentTimeMillis();
            AppInfoHelper.saveConnectTime(this, connectTime);
        }
        long elapsed = (System.currentTimeMillis() - connectTime) / 1000L;
        if (elapsed < 0L) {
            AppInfoHelper.saveConnectTime(this, System.currentTimeMillis());
        } else {
            seconds = elapsed;
        }
        int days;
        int hours;
        int secs;
        int minutes;
        // For example, 90061 s is 1 day plus 3661 s, which gives 1 hour, 1 minute and 1 second,
        // and 25 total hours, printed as "25:01:01".
        if (seconds >= 86400L) {
            days = (int) (seconds / 86400L);
            long rest = seconds - 86400 * days;
            hours = (int) (rest / 3600L);
            long restOfHour = rest - hours * 3600;
            secs = (int) (restOfHour % 60L);
            minutes = (int) (restOfHour / 60L);
        } else if (seconds < 86400L && seconds >= 3600L) {
            hours = (int) (seconds / 3600L);
            long rest = seconds - hours * 3600;
            secs = (int) (rest % 60L);
            minutes = (int) (rest / 60L);
            days = 0;
        } else if (seconds >= 3600L || seconds < 60L) {
            secs = (int) seconds;
            hours = 0;
            days = 0;
            minutes = 0;
        } else {
            minutes = (int) (seconds / 60L);
            secs = (int) (seconds % 60L);
            hours = 0;
            days = 0;
        }
        int totalHours = days > 0 ? hours + days * 24 : hours;
        Locale locale = Locale.US;
        return String.format(locale, "%s:%s:%s", String.format(locale, "%02d", totalHours),
                String.format(locale, "%02d", minutes), String.format(locale, "%02d", secs));
    }

    /**
     * Does nothing without a current server and server info. Otherwise it shows the locale display
     * name for the country code and the drawable "flag_" plus the lowercase code, so "DE" looks up
     * flag_de; a missing drawable or a failing setImageResource shows the fast-servers placeholder
     * and choose_server text.
     */
    public void updateServerInfo() {
        ServerItem serverItem = vpnManager.currentServer;
        if (serverItem != null) {
            ServerInfo serverInfo = serverItem.info;
            if (serverInfo != null) {
                Locale locale = new Locale("", serverInfo.countryCode);
                countryName.setText(locale.getDisplayCountry());

                String countryCode = serverInfo.countryCode.toLowerCase(Locale.US);

                int flagId = context.getResources().getIdentifier("flag_" + countryCode, "drawable", context.getPackageName());
                if (flagId == 0) {
                    countryName.setText(getResources().getString(R.string.choose_server));
                    flagId = R.drawable.icon_fast_servers;
                }
                try {
                    serverImage.setImageResource(flagId);
                } catch (Exception e) {
                    countryName.setText(getResources().getString(R.string.choose_server));
                    serverImage.setImageResource(R.drawable.icon_fast_servers);
                }
            }
        }
    }

    public void refreshUserInfo() {
        AppUtils.isVip(context);
        AppInfoHelper.getAuthInfo(context);
    }

    /**
     * Wraps a custom view in an AlertDialog with no title that touches outside the dialog do not
     * dismiss.
     */
    public AlertDialog createDialog(View view, DialogInterface.OnDismissListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Runs the connect 100 ms later on the main handler; a server is picked only in automatic mode
     * (selectMode 0) while idle, and connect() is called in every mode, so a manually chosen
     * server is reused as it stands.
     */
    public synchronized void connectToBestServer() {
        // Clearing this first lets onResume update the status view again once a reconnect has
        // reached this step.
        reconnecting = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VpnManager manager = vpnManager;
                if (manager.selectMode == 0) {
                    if (!manager.isConnected() && !vpnManager.isConnecting()) {
                        Log.e("222222222222", "....000000000......down....down.......");
                        ServerItem server;
                        // VIP users get the first VIP server when no server is current, a server
                        // matching the current server's vip flag when one is (which requires its
                        // info), and the first non-VIP server when the config has no VIP group or
                        // list; non-VIP users get the first non-VIP server.
                        if (AppUtils.isVip(context)) {
                            ServerGroup vipGroup = vpnManager.serverConfig.vip;
                            if (vipGroup == null || vipGroup.servers == null) {
                                Log.e("222222222222", "....111111111111......down....down.......");
                                server = NetUtils.getFirstItem(vpnManager.serverConfig, false);
                            } else {
                                if (vpnManager.currentServer != null) {
                                    Log.e("222222222222", "....22222222222222......down....down.......");
                                    server = NetUtils.getFirstItem(vpnManager.serverConfig, vpnManager.currentServer.info.vip);
                                } else {
                                    Log.e("222222222222", "....333333333333333......down....down.......");
                                    server = NetUtils.getFirstItem(vpnManager.serverConfig, true);
                                }
                            }
                        } else {
                            Log.e("222222222222", "....111111111111......down....down.......");
                            server = NetUtils.getFirstItem(vpnManager.serverConfig, false);
                        }
                        Log.e("222222222222", "....444444444444444444......down....down.......");
                        vpnManager.setCurrentServer(server);
                    }
                }
                Log.e("222222222222", "....555555555555555......down....down.......");
                vpnManager.connect();
            }
        }, 100L);
    }

    @Override
    public void onDestroy() {

        // The receiver is unregistered before the listener is removed, and unregister errors are
        // ignored.
        if (this.receiver != null) {
            try {
                unregisterReceiver(this.receiver);
            } catch (Throwable unused) {
            }
            this.receiver = null;
        }
        StatConfig.getInstance().getClass();
        // Marks the app as backgrounded in the shared StatConfig; onResume sets it back to false.
        StatConfig.backgrounded = true;
        // Removing the listener stops the manager, which outlives this screen, from calling back
        // into a destroyed activity.
        int index = vpnManager.indexOfListener(vpnListener);
        if (index >= 0) {
            vpnManager.listeners.remove(index);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        ensureStatusView();
        this.statusView.getClass();
    }

    @Override
    public void onResume() {
        int sdkInt = Build.VERSION.SDK_INT;
        super.onResume();
        StatConfig.getInstance().getClass();
        boolean queryVip = false;
        StatConfig.backgrounded = false;
        ensureStatusView();
        // After the first screen of a cold start, each resume starts a config sync and, unless a
        // reconnect is under way, refreshes the status view's visibility.
        if (!freshLaunch) {
            AppUtils.startConfigSync(this.context, false);
            if (!this.reconnecting) {
                this.statusView.updateVisibility(false);
            }
        }
        // When connected but the recorded state differs from the manager's, CONNECTED is set again
        // so listeners, this screen included, redraw; otherwise only the connect state is
        // refreshed.
        if (this.vpnManager.isConnected()) {
            if (VpnManager.state != this.state) {
                this.vpnManager.setState(VpnState.CONNECTED);
            } else if (!this.reconnecting) {
                this.statusView.updateConnectState();
            }
        }
        Context applicationContext = getApplicationContext();
        VipInfo vipInfo = AppInfoHelper.getVipInfo(applicationContext);
        if ((NetUtils.getPrefs(applicationContext, null).getBoolean("tap_server_icon", false)
                || vipInfo != null && vipInfo.type != 1)
                && sdkInt >= 21
                && !NetUtils.getPrefs(applicationContext, null).getBoolean("tap_menu_icon", false)
                && (vipInfo == null || vipInfo.type == 3)) {
        }
        // Work that talks to the server waits until accept_gdpr is stored as true in preferences.
        if (applicationContext != null && NetUtils.getPrefs(applicationContext, null).getBoolean("accept_gdpr", false)) {
            if (!freshLaunch) {
                refreshUserInfo();
            }
            Context context = this.context;
            // The VIP status check starts only when no checker is running, the network is up, auth
            // info and a UUID exist, and the last success time is zero or NetUtils.isExpired
            // reports it past the 12/3 limit.
            if (!VipStatusChecker.running && NetUtils.isNetworkAvailable(context)) {
                if (AppInfoHelper.getAuthInfo(context) != null && !TextUtils.isEmpty(AppUtils.getUuid(context))) {
                    long successTime = NetUtils.getPrefs(context, null).getLong("vip_status_query_success_time", 0L);
                    queryVip = successTime == 0L ? true : NetUtils.isExpired(successTime, 12, 3);
                }
                if (queryVip) {
                    new VipStatusChecker(context).start();
                }
            }
        }
        // The proxy app list row is shown only on API 21 and above.
        if (sdkInt >= 21) {
            NetUtils.showView(proxySettingLayout);
        } else {
            NetUtils.hideView(proxySettingLayout);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared here, after onCreate has taken its snapshot, so later screens in this process
        // are not treated as cold starts.
        if (StatConfig.coldStart) {
            StatConfig.coldStart = Boolean.FALSE;
        }
        ensureStatusView();
        // The timer started here is stopped in onStop.
        this.statusView.startTimer();

        Context context = this.context;
        // Starts AppService when no instance exists: always below API 26, and from API 26 only
        // while the device is interactive; any failure is logged.
        if (AppService.instance == null) {
            try {
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt < 26) {
                    context.startService(new Intent(context, AppService.class));
                } else {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (sdkInt < 21 ? powerManager.isScreenOn() : powerManager.isInteractive()) {
                        context.startService(new Intent(context, AppService.class));
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ensureStatusView();
        this.statusView.stopTimer();
    }

    /**
     * Outside a cold start, it shows the status view and starts an update check when auth info
     * exists, no update notice has been shown, and the stored check date differs from today. With
     * auth info it then passes any saved referrer file to SignalReceiver and starts a feedback
     * upload when its named file exists in the app's files directory.
     */
    @Override
    public void checkStartupTasks() {
        JsonParser.getStatParams(context);
        if (!freshLaunch) {
            ensureStatusView();
            this.statusView.updateVisibility(true);
            if (!freshLaunch) {
                boolean updateShown = NetUtils.getPrefs(this.context, null).getBoolean("update_switch_show", false);
                if (AppInfoHelper.getAuthInfo(this.context) != null && !updateShown
                        && NetUtils.getPrefs(this.context, null).getInt("check_update_date", 20171103) != NetUtils.getTodayDate()) {
                    new UpdateChecker(this.context).start();
                }
            }
        }
        if (AppInfoHelper.getAuthInfo(this.context) != null) {
            String referrerPath = AppUtils.getFilePath(this.context, "referrer");
            if (new File(referrerPath).exists()) {
                try {
                    SignalReceiver.trackReferrer(this.context, FileUtils.readFile(referrerPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Context applicationContext = this.context.getApplicationContext();
            if (new File(applicationContext.getFilesDir().getAbsolutePath() + File.separator + "thunder_fb").exists()) {
                new FeedbackUploader(applicationContext).start();
            }
        }
    }
}
