package app.startup.task;

import com.signallab.lib.SignalHelper;

import app.ads.AdRequest2;
import app.vpn.VpnManager;

/**
 * The step VpnManager.fetchServerConfig runs before its callback: the running tunnel is stopped,
 * so the callback goes on (disconnected, or with the next server) once the engine is down.
 */
public class ServerConfigFetcher extends AdRequest2 {
    @Override
    public Object doInBackground() {
        // Runs on the executor, so stopping the engine does not block the main thread. Needs
        // VpnManager.instance to be set.
        SignalHelper.getInstance().stopVpn(VpnManager.instance.context);
        return null;
    }
}
