package app.vpn.model;

/**
 * A server as the connection and the lists hold it.
 */
public class ServerItem {
    /**
     * ItemComparator reads info without a null check, so it must be set before a list is sorted.
     */
    public ServerInfo info;
}
