/*
 * Implements the AdRequest2 callback so that a success starts AppUtils.startConfigSync, with force
 * false, on the context held by the given VpnManager.
 */
package app.vpn.client.core.lib.connection;

import app.ads.AdRequest2;
import app.stats.AppUtils;
import app.vpn.VpnManager;

/**
 * After a disconnect, refreshes the server list when its interval allows.
 */
public class ServerFetchCallback implements AdRequest2.AdCallback {
    public final VpnManager vpnManager;

    public ServerFetchCallback(VpnManager vpnManager) {
        this.vpnManager = vpnManager;
    }

    @Override
    public void onSuccess(Object result) {
        AppUtils.startConfigSync(vpnManager.context, false);
    }

    /**
     * Errors and cancels are ignored, so no sync starts on those outcomes.
     */
    @Override
    public void onError() {
    }

    @Override
    public void onCancel() {
    }
}
