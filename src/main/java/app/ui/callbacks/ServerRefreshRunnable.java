/*
 * When run, stops the pull-to-refresh spinner on the server screen's swipe layout. Because it
 * touches a view, it has to run on the main thread.
 */
package app.ui.callbacks;

import com.syterex.secure.vpn.secure.activity.ServerActivity;

public class ServerRefreshRunnable implements Runnable {

    public final ServerActivity activity;

    public ServerRefreshRunnable(ServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.swipeLayout.setRefreshing(false);
    }
}
