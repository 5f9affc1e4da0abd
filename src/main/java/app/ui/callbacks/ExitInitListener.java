/*
 * Serves as the completion callback for Mobile Ads initialization on the exit screen. When
 * initialization finishes, the status is received and no action is taken.
 */
package app.ui.callbacks;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.syterex.secure.vpn.secure.activity.ExitActivity;

public class ExitInitListener implements OnInitializationCompleteListener {
    public ExitInitListener(ExitActivity exitActivity) {
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {

    }
}
