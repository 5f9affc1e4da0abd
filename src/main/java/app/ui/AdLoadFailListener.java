/*
 * Ad listener that reacts to a failed ad load only by writing an error log entry; the status view
 * passed to its constructor is not stored.
 */
package app.ui;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.syterex.secure.vpn.secure.view.VpnStatusView;

public class AdLoadFailListener extends AdListener {
    public AdLoadFailListener(VpnStatusView statusView) {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.e("kkkkkkk","BaseServerFragment..onAdFailedToLoad..... google small native banner.......");
    }
}
