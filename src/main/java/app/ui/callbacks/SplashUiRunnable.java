package app.ui.callbacks;

import com.syterex.secure.vpn.secure.activity.SplashActivity;

public class SplashUiRunnable implements Runnable {

    public final SplashActivity activity;

    public SplashUiRunnable(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Hands control to the splash activity, which sets up its initial state.
        activity.initSplashState();
    }
}
