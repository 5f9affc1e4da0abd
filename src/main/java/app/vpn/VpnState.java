package app.vpn;

/**
 * The VPN connection states that VpnManager moves through and posts to its listeners.
 */
public enum VpnState {
    /**
     * The state AppTest's tear-down puts back between tests.
     */
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECT,
    FAIL,
    ERROR,
    NET_ERROR
}
