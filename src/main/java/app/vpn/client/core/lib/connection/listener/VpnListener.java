/*
 * Callback interface through which VpnManager reports connection progress, server choice, ping
 * results and dialog requests to the screens; onStateChanged carries the VpnState value, while
 * each other method reports a single event.
 */
package app.vpn.client.core.lib.connection.listener;

import app.vpn.VpnState;
import app.vpn.model.ServerItem;

/**
 * What VpnManager tells the screens about the connection.
 */
public interface VpnListener {
    void onIdle();

    void onServerChanged(ServerItem server);

    /**
     * The flag tells whether pinging is permitted.
     */
    void onPingEnabledChanged(boolean hasPingPermission);

    void onProgressDurationChanged(boolean isFastServer);

    void onPingStarted();

    void onPingResult(ServerItem server);

    void onPrepareVpn();

    void onReset();

    void onShowLoading();

    void onShowServerDialog();

    void onShowTipDialog();

    void onServiceInvalid();

    void onVpnPaused();

    void onVpnRefresh();

    void onVpnDisconnected();

    void onVpnStopping();

    void onConnected(ServerItem server);

    void onStateChanged(VpnState newState);
}
