/*
 * Mutable holder filled field by field before a tunnel is opened; appList starts as an empty list,
 * while ports, disabledApps and the strings start null until set.
 */
package app.vpn.secure.client.core.config;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the VPN engine needs to open a tunnel to one server.
 */
public class VpnConfig {
    public String appName;
    public PendingIntent contentIntent;
    public List<String> appList = new ArrayList<>();
    public String serverId;
    public String label;
    public String serverCredential;
    public int[] ports;
    public String serverKey;
    public long userId;
    public long deviceId;
    public List<String> disabledApps;
    public boolean bypassAppFilter;
    public String sessionKey;

    @Override
    public String toString() {
        // serverCredential, serverKey, sessionKey, ports and contentIntent are left out of this
        // text, so logging a config shows none of them.
        return "VpnConfig{serverId=" + serverId + ", label=" + label + ", userId=" + userId
                + ", deviceId=" + deviceId + ", apps=" + appList + ", disabledApps=" + disabledApps
                + ", bypassAppFilter=" + bypassAppFilter + "}";
    }
}
