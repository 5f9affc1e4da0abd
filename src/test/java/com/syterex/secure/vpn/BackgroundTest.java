package com.syterex.secure.vpn;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.signallab.lib.SignalHelper;
import com.signallab.lib.SignalService;
import com.syterex.secure.vpn.secure.activity.MainActivity;
import com.syterex.secure.vpn.secure.service.AppService;
import com.syterex.secure.vpn.secure.service.SecureService;

import app.ads.NetUtils;
import app.vpn.VpnManager;
import app.vpn.VpnState;
import app.vpn.model.ServerInfo;
import app.vpn.model.ServerItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The background watch (AppService) as the main screen starts it. The monitor thread's
 * periodic checks take seconds to minutes: where a check would take minutes, the test sends the
 * handler the message the check would send.
 */
public class BackgroundTest extends AppTest {

    /** The service the main screen asked Android to start, created as Android would. */
    private AppService watch() {
        // Robolectric only records a start request, so this checks the main screen asked for the
        // service, then builds it and runs create and one start command the way Android would.
        assertTrue(startedServices().contains(AppService.class.getName()));
        return Robolectric.buildService(AppService.class).create().startCommand(0, 1).get();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts its notification with id -1; null here means it was cancelled or never
        // posted.
        return Shadows.shadowOf(nm).getNotification(-1);
    }

    @Test
    public void watchFollowsScreenAndConnectionAndEndsItAfterLongScreenOff() {
        register();
        MainActivity main = mainScreen().get();
        AppService watch = watch();
        // Each broadcast gets run(100) before the fields are read; a screenOffTime above zero
        // marks the screen as off, and screen on puts it back to zero.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(100);
        assertFalse(watch.screenOn.get());
        assertTrue(watch.screenOffTime > 0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        run(100);
        assertTrue(watch.screenOn.get());
        assertEquals(0, watch.screenOffTime);

        tap(main.statusView.connectButton);
        waitUntil("connected", () -> VpnManager.state == VpnState.CONNECTED);
        // Kept in a local because disconnecting sets watch.monitorThread to null, and the old
        // thread must still be checked afterwards.
        AppService.MonitorThread monitor = watch.monitorThread;
        assertTrue(monitor.isAlive());
        // The monitor refreshes the notification with the connection and its traffic.
        waitUntil("notification", () -> notification() != null
                && "Connected".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Down:"));
        // Screen off for too long (message 202): disconnected, monitor and notification gone.
        watch.handler.sendEmptyMessage(202);
        waitUntil("disconnected", () -> VpnManager.state == VpnState.DISCONNECT && watch.monitorThread == null);
        assertFalse(SignalService.isConnected());
        // run(1500) gives the ending monitor thread time to stop before isAlive is checked.
        run(1500);
        assertFalse(monitor.isAlive());
        assertNull(notification());
    }

    @Test
    public void monitorStartsADeadTunnelAgain() {
        register();
        MainActivity main = mainScreen().get();
        AppService watch = watch();
        tap(main.statusView.connectButton);
        waitUntil("connected", () -> VpnManager.state == VpnState.CONNECTED);
        // The engine dies while the app still counts itself connected; the monitor's ten-second
        // check finds it and restarts the engine four seconds later.
        startedServices();
        // The startedServices() call just above clears what was recorded, so the later check
        // passes only if the restart itself starts SecureService.
        SignalHelper.getInstance().stopVpn(app);
        // run(5000) covers the four-second restart delay, and waitUntil allows for the ten-second
        // check to come round.
        run(5000);
        waitUntil("engine restarted", SignalService::isConnected);
        assertTrue(startedServices().contains(SecureService.class.getName()));
        assertEquals(VpnState.CONNECTED, VpnManager.state);

        // The service ends while connected: its monitor and work looper end with it.
        AppService.MonitorThread monitor = watch.monitorThread;
        // This is called directly rather than through a controller, and both the monitor and the
        // looper's thread must end from it.
        watch.onDestroy();
        run(1500);
        assertFalse(monitor.isAlive());
        assertFalse(watch.looper.getThread().isAlive());
    }

    @Test
    public void failedProbesSwitchToTheFasterSimilarServer() {
        connected();
        AppService watch = watch();
        VpnManager manager = VpnManager.instance;
        ServerItem similar = new ServerItem();
        // This picks a related server other than the current one; if there are several, the last
        // one in the list is used.
        for (ServerInfo info : NetUtils.getRelatedServers(manager.currentServer.info, manager.serverConfig)) {
            if (!info.id.equals(manager.currentServer.info.id)) {
                similar.info = info;
            }
        }
        // The fastest similar server is the current one: no switch, and probing goes on.
        watch.pingRunning.set(true);
        // Message 401 names the server to switch to; the current server causes no switch but still
        // clears pingRunning.
        watch.handler.obtainMessage(401, manager.currentServer).sendToTarget();
        run(100);
        assertFalse(watch.pingRunning.get());

        // The stub serves every server from one host; this one stands on another name.
        similar.info.host = "localhost";
        // What the probe thread does after three failed probes: pause probing and ask for the switch.
        watch.pingRunning.set(true);
        watch.handler.obtainMessage(401, similar).sendToTarget();
        waitUntil("switched", () -> !watch.pingRunning.get());
        // Probing stops before the reconnect is done, so run(200) lets the switch finish before
        // currentServer is read.
        run(200);
        assertSame(similar, manager.currentServer);
        assertTrue(SignalService.isConnected());
        assertTrue(startedServices().contains(SecureService.class.getName()));
    }
}
