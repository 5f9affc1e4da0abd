package app.vpn.model;

import com.google.gson.Gson;

/**
 * One VPN server of the server list. toString gives the JSON that JsonParser reads back.
 */
public class ServerInfo {
    public String id;
    public String name;
    public String label;
    public String host;
    public String ip;
    public int port;
    public String countryCode;
    public String areaName;
    public String group;
    public boolean vip;
    /**
     * Base score of the server for NetUtils.computeScore; lower is better.
     */
    public float signal;
    /**
     * Packet loss rate in percent.
     */
    public int tier;
    public boolean available;
    public boolean bypassAppFilter;
    public String sessionKey;
    public int trafficQuota;
    public boolean locked;
    /**
     * Measured delay in ms; negative when unknown or failed.
     */
    public int delay = -1;
    /**
     * The delay shown to the user.
     */
    public int displayDelay = -1;

    @Override
    public String toString() {
        // Gson writes every field under its field name, so renaming a field changes both the JSON
        // written here and the JSON read back.
        return new Gson().toJson(this);
    }
}
