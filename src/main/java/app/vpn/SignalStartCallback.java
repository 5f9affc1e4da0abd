/*
 * Decorates an ad callback: error, cancel and success go to the wrapped callback when one is
 * given, and success alone also starts the VPN service through SignalHelper using configs built by
 * the VpnManager.
 */
package app.vpn;

import android.util.Log;

import app.ads.AdRequest2;
import com.signallab.lib.SignalHelper;
import com.syterex.secure.vpn.secure.service.SecureService;

public class SignalStartCallback implements AdRequest2.AdCallback {
    public final AdRequest2.AdCallback callback;
    public final VpnManager vpnManager;

    public SignalStartCallback(VpnManager vpnManager, AdRequest2.AdCallback callback) {
        this.vpnManager = vpnManager;
        this.callback = callback;
    }

    @Override
    public void onError() {
        Log.e("kkkkkkkkkkkkk","onError: ");
        if (callback != null) {
            callback.onError();
        }
    }

    @Override
    public void onCancel() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    public void onSuccess(Object o) {
        Log.e("kkkkkkkkkkkkk","onSuccess............: " + o);
        // The wrapped callback runs first and outside the try, so an exception from it prevents
        // the VPN start.
        if (callback != null) {
            callback.onSuccess(o);
        }

        try {
            SignalHelper signalHelper = SignalHelper.getInstance();
            signalHelper.startVpn(vpnManager.context, vpnManager.buildVpnConfig(vpnManager.buildConnectConfig()),SecureService.class);
        } catch (Throwable throwable) {
            vpnManager.setState(VpnState.ERROR);
        }
    }
}
