/*
 * Shows the VPN connection state on screen: a connect button, the elapsed connect time and the
 * ping delay, plus a native ad requested at construction when a network is up. Clicks on the
 * button or on the circle background are forwarded to the ConnectSignal set by setSignalImpl.
 * updateConnectState reads the shared VpnManager to choose which views show. Once connected,
 * startTimer runs a Timer each second that posts timerTickTask to timerHandler, which rebuilds the
 * elapsed-time text from the connect time saved in AppInfoHelper. stopTimer ends the ticking.
 */
package com.syterex.secure.vpn.secure.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.signallab.lib.SignalService;
import com.syterex.secure.vpn.R;
import com.wang.avi.AVLoadingIndicatorView;

import app.util.JsonParser;
import app.config.ServerConfig;

import app.ads.AdUnitIds;
import app.ads.NetUtils;
import app.stats.AppInfoHelper;
import app.stats.ConnectSignal;
import app.ui.AdLoadFailListener;
import app.ui.NativeAdLoader;
import app.vpn.VpnManager;
import app.vpn.VpnState;
import app.vpn.model.ServerInfo;
import app.vpn.model.ServerItem;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VpnStatusView extends FrameLayout implements View.OnClickListener {
    /**
     * Receives connect clicks; while it is null, clicks do nothing.
     */
    public ConnectSignal signalImpl;
    public LinearLayout pingDelayLayout;
    public TextView pingDelayView;

    public RelativeLayout bgCircleLayout;


    public TextView pingDelayUnitView;
    public TextView connectTimeView;
    public AVLoadingIndicatorView progressIndicator;

    public TextView connectButton;

    public Context context;
    public FrameLayout bottomLayout, adPlaceholder, tempAdLayout;
    public UnifiedNativeAd nativeAd;

    public VpnManager vpnManager;

    /**
     * Runs on the Timer's own thread, so it only posts timerTickTask to timerHandler and never
     * touches views itself.
     */
    public class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            timerHandler.post(timerTickTask);
        }
    }

    /**
     * Set true by onAttachedToWindow; isAttachedToWindow returns this flag instead of the
     * framework's own state.
     */
    public boolean attached;
    /**
     * True while a timer is scheduled; startTimer checks it together with timer to avoid
     * scheduling a second one.
     */
    public boolean timing;
    public Timer timer;

    public Activity activity;

    /**
     * Marks the connect as timed out in the stats params, disconnects with state FAIL, then posts
     * the failure notice on the manager's handler; cancelConnect removes it from handler if it is
     * still pending.
     */
    public Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            JsonParser.getStatParams(context).put("connect_time_out", String.valueOf(true));
            vpnManager.disconnectWithState(VpnState.FAIL);
            vpnManager.handler.post(vpnManager.new NotifyConnectFailed());
        }
    };

    public Runnable timerTickTask = new Runnable() {
        @Override
        public void run() {
            long connectTime = AppInfoHelper.getConnectTime(context);
            // A stored time of zero or less means none was saved, so now is saved and the display
            // starts at 00:00:00.
            if (connectTime <= 0) {
                AppInfoHelper.saveConnectTime(context, connectTime = System.currentTimeMillis());
            }

            long time = (System.currentTimeMillis() - connectTime) / 1000;

            // A saved time in the future gives a negative difference; now is saved in its place
            // and 0 is shown.
            if (time < 0) {
                AppInfoHelper.saveConnectTime(context, time = System.currentTimeMillis());
                time = 0;
            }

            int hour;
            int day = 0;
            int minute;
            int second;
            // For 90061 s: 1 day, leaving 3661 s, which is 1 h and then 61 s, so 1 min 1 s; the
            // day is folded into hours below, giving 25:01:01.
            if (time >= 86400) {
                day = (int) (time / 86400);
                time = time - 86400 * day;
                hour = (int) (time / 3600);
                time = time - 3600 * hour;
                minute = (int) (time / 60);
                second = (int) (time % 60);
            } else if (time >= 86400) {
                hour = 0;
                minute = 0;
                second = (int) time;
            } else if (time >= 3600) {
                hour = (int) (time / 3600);
                time = time - 3600 * hour;
                minute = (int) (time / 60);
                second = (int) (time % 60);
            } else if (time >= 60) {
                hour = 0;
                minute = (int) (time / 60);
                second = (int) (time % 60);
            } else {
                hour = 0;
                minute = 0;
                second = (int) time;
            }

            // Hours are not capped at 24, so two days show as 48 hours.
            if (day > 0) {
                hour = hour + day * 24;
            }
            // Locale.US keeps ASCII digits; %02d pads each part to at least two digits, and hours
            // may grow longer.
            String timeStr = String.format(Locale.US, "%s:%s:%s", String.format(Locale.US, "%02d", hour),
                    String.format(Locale.US, "%02d", minute), String.format(Locale.US, "%02d", second));
            connectTimeView.setText(timeStr);
        }
    };

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @SuppressLint("HandlerLeak")
    public Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public VpnStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires an Activity context; inflating this view with any other Context throws
        // ClassCastException.
        activity = (Activity) context;
        timing = false;
        init(context);
    }

    public final void init(Context context) {
        if (null != context) {
            // The shared instance is read once here; if it is null at this point, vpnManager stays
            // null and methods that check it do nothing.
            vpnManager = VpnManager.instance;
            this.context = context;
            // Inflated into this view, so the lookups below must come after it.
            LayoutInflater.from(context).inflate(R.layout.vpn_connect_layout, this);

            progressIndicator = (AVLoadingIndicatorView) findViewById(R.id.progrress);
            connectTimeView = (TextView) findViewById(R.id.vpn_connect_time);
            pingDelayLayout = (LinearLayout) findViewById(R.id.vpn_pingdelay_layout);
            pingDelayView = (TextView) findViewById(R.id.vpn_pingdelay);
            pingDelayUnitView = (TextView) findViewById(R.id.vpn_pingdelay_unit);
            connectButton = (TextView) findViewById(R.id.vpn_connect);
            bgCircleLayout = findViewById(R.id.bg_circle_layout);
            connectButton.setOnClickListener(this);
            bgCircleLayout.setOnClickListener(this);

            bottomLayout = (FrameLayout) this.findViewById(R.id.vpn_linear_bottom);
            adPlaceholder = (FrameLayout) this.findViewById(R.id.vpn_fl_adplaceholder);
            tempAdLayout = (FrameLayout) this.findViewById(R.id.vpn_lytTemp);
            NativeAdLayout adLayout = (NativeAdLayout) this.findViewById(R.id.vpn_native_ad_container);
            ConnectivityManager cm = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected = false;
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // The ad is requested only if a network is connected at construction time.
            isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected) {
                // NativeAdLoader and AdLoadFailListener both get this view, through which they
                // deliver the loaded ad or the failure.
                AdLoader.Builder builder = new AdLoader.Builder(activity, AdUnitIds.nativeAd1Path);
                builder.forUnifiedNativeAd(new NativeAdLoader(VpnStatusView.this));
                AdLoader adLoader =
                        builder
                                .withAdListener(new AdLoadFailListener(VpnStatusView.this))
                                .build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    public void setDashValue(int i) {
        Log.e("kkkkkkkkkk", ".......1111...i........" + i);

    }

    public final void showPingDelay(int delay) {
        // A negative delay means unknown, so the number and its unit are hidden rather than
        // showing a value such as -1.
        if (delay >= 0) {
            NetUtils.showView(pingDelayView);
            NetUtils.showView(pingDelayUnitView);
            pingDelayView.setText(String.valueOf(delay));
        } else {
            NetUtils.hideView(pingDelayView);
            NetUtils.hideView(pingDelayUnitView);
        }

    }

    public void setProgressDuration(int duration) {
        Log.e("kkkkkkkkkk", "..........i........" + duration);
    }

    public void resetDashValue() {
        setDashValue(0);
    }

    /**
     * Drops the pending connect timeout, for a connect the user cancels.
     */
    public void cancelConnect() {
        handler.removeCallbacks(connectTimeoutTask);
    }


    public final void startTimer() {
        if (vpnManager != null && vpnManager.isConnected()) {
            // Works only when connected, and schedules only if no timer is running; a timer object
            // left while timing is false is cancelled first. The first tick comes after 1 s, then
            // one each second.
            if (timer == null || !timing) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                timing = true;
                timer = new Timer();
                timer.schedule(new RefreshTimerTask(), 1000, 1000);
            }
        }
    }

    public final void stopTimer() {
        // cancel stops future ticks, but a tick already posted to timerHandler may still run once.
        timing = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void hideStatus() {
        if ((vpnManager != null) && (vpnManager.selectMode != 0)) {
            ServerItem item = vpnManager.currentServer;
            if (item != null) {
                ServerInfo info = item.info;
                if (info != null) {
                    TextUtils.isEmpty(info.areaName);
                }
            }
        }

        NetUtils.hideView(connectTimeView);
        NetUtils.hideView(pingDelayView);
        NetUtils.hideView(pingDelayUnitView);
    }

    public void updateVisibility(boolean isMenuOpen) {
        // Hides the status only when nothing reports connecting or connected: the state field,
        // VpnManager's own checks and SignalService. A null manager also hides it.
        if (vpnManager == null || (vpnManager.state != VpnState.CONNECTING
                && vpnManager.state != VpnState.CONNECTED && !vpnManager.isConnected()
                && !vpnManager.isConnecting() && !SignalService.isConnected())) {
            hideStatus();
        }
    }

    public void updateConnectState() {
        Log.e("kkkkkkkkkk", "updateConnectState: ...............vpnManager.isConnected().................." + vpnManager.isConnected());
        // Connected shows time and ping; connecting shows only the ping layout with its number and
        // unit hidden; any other state hides time and ping.
        if (vpnManager.isConnected()) {
            NetUtils.showView(connectTimeView);
            NetUtils.showView(pingDelayLayout);
            NetUtils.showView(pingDelayView);
            NetUtils.showView(pingDelayUnitView);
            connectButton.setText(R.string.op_connected);
            ServerItem selecteItem = vpnManager.currentServer;
            if (selecteItem != null) {
                // Starts at -1, so if no delay is found, showPingDelay hides the ping.
                int ping = -1;
                try {
                    ServerConfig config = vpnManager.serverConfig;
                    ServerInfo configInfo = null;
                    // Uses the delay of the config entry whose id matches the current server, and
                    // falls back to the item's own delay when there is no config list or no match.
                    if (config == null || config.servers == null) {
                        ping = selecteItem.info.displayDelay;
                    } else {
                        for (ServerInfo tempS : config.servers) {
                            if (TextUtils.equals(selecteItem.info.id, tempS.id)) {
                                configInfo = tempS;
                                ping = tempS.displayDelay;
                                break;
                            }
                        }

                        if (configInfo == null) {
                            ping = selecteItem.info.displayDelay;
                        }
                    }
                } catch (NullPointerException e) {
                    // incomplete server data: the ping stays unknown
                }
                showPingDelay(ping);
            }
        } else if (vpnManager.state == VpnState.CONNECTING) {
            NetUtils.hideView(connectTimeView);
            NetUtils.showView(pingDelayLayout);
            NetUtils.hideView(pingDelayView);
            NetUtils.hideView(pingDelayUnitView);
        } else {
            NetUtils.hideView(connectTimeView);
            NetUtils.hideView(pingDelayView);
            NetUtils.hideView(pingDelayUnitView);
        }
    }


    @Override
    public boolean isAttachedToWindow() {
        return attached;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onClick(View v) {
        // The button and the circle background do the same thing; clicks from other views are
        // ignored.
        if (v == connectButton) {
            if (signalImpl != null) {
                signalImpl.onConnectClick();
            }
        } else if (v == bgCircleLayout) {
            if (signalImpl != null) {
                signalImpl.onConnectClick();
            }
        }
    }

    public void setSignalImpl(ConnectSignal impl) {
        signalImpl = impl;
    }
}
