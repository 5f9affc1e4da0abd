/*
 * Logs the result of an ad load for the disconnect detail screen under the "TAG" tag. A failure
 * logs the message from the LoadAdError, and a successful load logs a plain marker line.
 */
package app.ui.callbacks;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.syterex.secure.vpn.secure.activity.DisconnectDetailActivity;

public class DisconnectAdListener extends AdListener {
    public DisconnectAdListener(DisconnectDetailActivity disconnectDetailActivity) {
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        Log.e("TAG", "onAdFailedToLoad.............     " + loadAdError.getMessage());
    }

    @Override
    public void onAdLoaded() {
        Log.e("TAG", "onAdLoaded.............     ");
    }

}
