package app.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.model.ServerGroup;
import app.vpn.model.ServerInfo;

import java.util.List;
import java.util.Map;

/**
 * The server list with its ports, credential, VIP group and remote settings ("config"). toString
 * gives the JSON that JsonParser.parseServerConfig reads back; it is what the caches hold.
 */
public class ServerConfig {
    public Map<String, String> info;
    public List<ServerInfo> servers;
    public PortInfo portInfo;
    public String credential;
    public ServerGroup vip;
    /**
     * A Gson JsonObject, so it goes through toString and back as a nested object.
     */
    public JsonObject config;

    public static class PortInfo {
        public List<Integer> ports;
        public List<String> appPackages;
        public String serverKey;
    }

    @Override
    public String toString() {
        // Gson leaves null fields out of this JSON by default.
        return new Gson().toJson(this);
    }
}
