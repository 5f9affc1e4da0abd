/*
 * Deferred step for the splash screen: when run, it hands off to the activity's openMainActivity.
 * The caller sets the delay by how it schedules this.
 */
package app.ui.callbacks;

import com.syterex.secure.vpn.secure.activity.SplashActivity;

public class SplashCheckRunnable implements Runnable {

    public final SplashActivity activity;

    public SplashCheckRunnable(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.openMainActivity();
    }
}
