/*
 * Logs a fixed error line for the exit screen when its ad fails to load. The integer error code
 * passed in is not included in the message.
 */
package app.ui.callbacks;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.syterex.secure.vpn.secure.activity.ExitActivity;

public class ExitAdListener extends AdListener {
    public ExitAdListener(ExitActivity activity) {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.e("kkkkkkk", "BackActivity..onAdFailedToLoad..... google small native banner.......");
    }
}
