package app.ui.callbacks;

import com.syterex.secure.vpn.secure.activity.MainActivity;

public class MainInterstitialRunnable implements Runnable {

    public final MainActivity activity;

    public MainInterstitialRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Shows the exit dialog held by the main activity; that dialog must exist before this
        // runs.
        activity.exitDialog.show();
    }
}
