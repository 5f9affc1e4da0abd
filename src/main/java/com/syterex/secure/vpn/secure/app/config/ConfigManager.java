package com.syterex.secure.vpn.secure.app.config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The remote settings, as the server list's "config" section brings them.
 */
public class ConfigManager {
    public static ConfigManager instance;

    public JSONObject config;
    public JSONArray vpnProcessNames;
    public JSONArray disabledAppList;
    public JSONArray killAppList;
    public JSONObject offlineConfig;
    /**
     * The settings for countries without their own section, among them the "ping_url" list.
     */
    public JSONObject defaultConfig;

    /**
     * Synchronized so threads share a single instance. AppTest sets instance to null between
     * tests.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public JSONObject getConfig() {
        return config;
    }

    /**
     * Every section is replaced. One that is absent, or of another JSON type, becomes null,
     * because the opt getters return null for it.
     */
    public synchronized void update(JSONObject config) {
        this.config = config;
        vpnProcessNames = config.optJSONArray("vpn_process_names");
        disabledAppList = config.optJSONArray("disabled_app_list");
        killAppList = config.optJSONArray("kill_app_list");
        offlineConfig = config.optJSONObject("offline");
        defaultConfig = config.optJSONObject("default");
    }
}
