/*
 * Logs a fixed error line tagged for the proxy app list screen when its ad fails to load. The
 * integer error code is not logged.
 */
package app.ui.callbacks;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.syterex.secure.vpn.secure.activity.ProxyAppListActivity;

public class ProxyAppAdListener extends AdListener {
    public ProxyAppAdListener(ProxyAppListActivity proxyAppListActivity) {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.e("kkkkkkk", "ProxyAppListActivity..onAdFailedToLoad..... google small native banner.......");
    }
}
