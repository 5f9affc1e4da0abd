package app.startup.task;

import android.content.Context;

import app.ads.NetUtils;
import app.config.ServerConfig;
import app.vpn.VpnManager;

/**
 * At start, gives VpnManager the cached server list, so servers are there before the refresh.
 */
public class ServerFetchThread extends Thread {
    public Context context;

    public ServerFetchThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // The cache is read on this thread, off the main thread.
        ServerConfig config = NetUtils.loadServiceList(context, "cache_server_0");
        // A missing or unreadable cache leaves VpnManager untouched.
        if (config != null) {
            VpnManager.getInstance(context).updateServerConfig(config, false);
        }
    }
}
