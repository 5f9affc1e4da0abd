/*
 * Serves as the completion callback for Mobile Ads initialization on the proxy app list screen.
 * When initialization finishes, the status is received and no action is taken.
 */
package app.ui.callbacks;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.syterex.secure.vpn.secure.activity.ProxyAppListActivity;

public class ProxyInitListener implements OnInitializationCompleteListener {
    public ProxyInitListener(ProxyAppListActivity proxyAppListActivity) {
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {

    }
}
