/*
 * One handler is made per ping url, all sharing one PingMonitor; either outcome records the url in
 * completed and reachable, and the monitor's started, stopped and listener fields decide whether
 * anything is reported.
 */
package app.vpn.secure.client.core.startup.task;

import app.ads.AdRequest2;
import app.startup.task.PingMonitor;
import app.vpn.VpnManager;

/**
 * The answer of one ping url. The first success reports the connection; when every url has failed
 * the listener hears of the failure once.
 */
public class PingResultHandler implements AdRequest2.AdCallback {
    public final PingMonitor monitor;
    public final String url;

    public PingResultHandler(PingMonitor monitor, String url) {
        this.monitor = monitor;
        this.url = url;
    }

    @Override
    public void onSuccess(Object result) {
        monitor.completed.put(url, true);
        monitor.reachable.put(url, true);
        // Once started is set, later successes return here and post nothing more; a stopped
        // monitor or a cleared listener also reports nothing.
        if (monitor.started || monitor.stopped || monitor.listener == null) {
            return;
        }
        monitor.started = true;
        VpnManager manager = VpnManager.instance;
        // connectDuration runs from connectStartTime to the first successful answer, e.g. a start
        // at 1000 and now at 3500 give 2500 ms.
        manager.connectDuration = System.currentTimeMillis() - manager.connectStartTime;
        manager.handler.post(manager.new NotifyConnected());
    }

    @Override
    public void onError() {
        monitor.completed.put(url, true);
        monitor.reachable.put(url, false);
        PingMonitor.Listener listener = monitor.listener;
        // completed counts urls of either outcome, so with three urls the third answer can trigger
        // this; the listener is cleared before the call so a later error cannot report the failure
        // again.
        if (!monitor.started && !monitor.stopped && listener != null && monitor.completed.size() >= monitor.urls.length()) {
            monitor.listener = null;
            listener.onConnectFailed("conn_fail", -1, "ping failed");
        }
    }

    @Override
    public void onCancel() {
    }
}
