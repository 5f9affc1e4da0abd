// Stand-in for the SignalLab VPN engine's SignalService: the VpnService the engine runs in. No
// tunnel is opened; it only reports whether the engine is running.
package com.signallab.lib;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

public class SignalService extends VpnService {
    private static final String TAG = "SignalService";
    private static volatile boolean connected;

    /** True while the engine runs (from startVpn or the service start until stop, revoke or destroy). */
    public static boolean isConnected() {
        return connected;
    }

    static void setConnected(boolean value) {
        connected = value;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connected = true;
        Log.i(TAG, "engine service started");
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        Log.i(TAG, "VPN permission revoked");
        SignalHelper.getInstance().stopVpn(this);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        connected = false;
        super.onDestroy();
    }
}
