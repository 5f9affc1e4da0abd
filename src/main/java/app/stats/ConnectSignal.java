package app.stats;

/**
 * What the connect button of VpnStatusView asks for.
 */
public interface ConnectSignal {
    void onConnectClick();
}
