/*
 * Wraps a navigation step as a Runnable so it can be posted or passed as a callback. The held
 * MainActivity is the context used for the launch when run() executes.
 */
package app.ui.callbacks;

import android.content.Intent;

import com.syterex.secure.vpn.secure.activity.ExitActivity;
import com.syterex.secure.vpn.secure.activity.MainActivity;

public class MainInterstitialRunnable implements Runnable {

    public final MainActivity activity;

    public MainInterstitialRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Opens the exit screen over the main activity.
        activity.startActivity(new Intent(activity, ExitActivity.class));
    }
}
