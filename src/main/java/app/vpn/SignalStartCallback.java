package app.vpn;

import android.util.Log;

import app.ads.AdRequest2;
import com.signallab.lib.SignalHelper;
import com.syterex.secure.vpn.secure.service.SecureService;

/**
 * Wraps another callback and, on success, also starts the VPN.
 */
public class SignalStartCallback implements AdRequest2.AdCallback {
    public final AdRequest2.AdCallback callback;
    public final VpnManager statusView;

    public SignalStartCallback(VpnManager statusView, AdRequest2.AdCallback callback) {
        this.statusView = statusView;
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
        if (callback != null) {
            callback.onSuccess(o);
        }

        // Any failure, including errors, while building config or starting marks the state ERROR
        // instead of propagating.
        try {
            SignalHelper signalHelper = SignalHelper.getInstance();
            signalHelper.startVpn(statusView.context, statusView.buildVpnConfig(statusView.buildConnectConfig()),SecureService.class);
        } catch (Throwable throwable) {
            statusView.setState(VpnState.ERROR);
        }
    }
}
