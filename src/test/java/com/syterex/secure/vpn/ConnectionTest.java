/*
 * Drives the connection flow through the main screen's connect button, using inherited helpers to
 * register, open the screen, tap, let time pass and wait for conditions. Each test taps the button
 * in a given VpnState and then checks VpnManager's state, whether SignalService reports a live
 * engine, which services were asked to start, and what the screen or the started activity shows.
 * The shared state lives in statics such as VpnManager.state and VpnManager.instance, so each test
 * reads them only after the steps it has run.
 */
package com.syterex.secure.vpn;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.signallab.lib.SignalHelper;
import com.signallab.lib.SignalService;
import com.syterex.secure.vpn.secure.activity.DisconnectDetailActivity;
import com.syterex.secure.vpn.secure.activity.MainActivity;
import com.syterex.secure.vpn.secure.service.AppService;
import com.syterex.secure.vpn.secure.service.SecureService;
import com.syterex.secure.vpn.secure.view.VpnStatusView;

import app.stats.AppInfoHelper;
import com.syterex.secure.vpn.secure.app.config.ConfigManager;
import app.vpn.VpnManager;
import app.vpn.VpnState;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Connect, cancel while connecting, disconnect, VPN revoked.
 */
public class ConnectionTest extends AppTest {

    @Test
    public void connectButtonAsksPermissionThenConnectsToTheBestFreeServer() {
        register();
        // A non-null prepare result makes the shadowed VpnService report that consent is still
        // needed, so the first tap has to ask for it instead of connecting.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainActivity main = mainScreen().get();
        tap(main.statusView.connectButton);
        run(300);
        // The system's consent screen is asked for with request 19; the user allows it.
        Intent consent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        // Cleared before the result is delivered, so any later prepare check finds consent already
        // granted.
        ShadowVpnService.setPrepareResult(null);
        Shadows.shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        waitUntil("connected", () -> VpnManager.state == VpnState.CONNECTED);

        VpnManager manager = VpnManager.instance;
        assertTrue(SignalService.isConnected());
        // With no other setup, the server picked for a registered user is not marked vip.
        assertFalse(manager.currentServer.info.vip);
        assertTrue(startedServices().contains(SecureService.class.getName()));
        VpnStatusView view = main.statusView;
        assertEquals(main.getString(R.string.op_connected), view.connectButton.getText().toString());
        assertEquals(View.VISIBLE, view.connectTimeView.getVisibility());
        assertEquals(View.VISIBLE, view.pingDelayView.getVisibility());
        // The delay label must parse as a whole number; any non-numeric text would throw here and
        // fail the test.
        assertTrue(Integer.parseInt(view.pingDelayView.getText().toString()) >= 0);
    }

    @Test
    public void tapWhileConnectingOffersTheStopDialogWhichStopsAndResetsTheView() {
        register();
        MainActivity main = mainScreen().get();
        tap(main.statusView.connectButton);
        // The state turns to CONNECTING on the tap itself, before any time is run, which is what
        // lets the second tap land mid-connect.
        assertEquals(VpnState.CONNECTING, VpnManager.state);
        tap(main.statusView.connectButton);
        assertTrue(main.stopDialog.isShowing());
        tap(main.stopDialog.findViewById(R.id.ad_ok));
        // After OK, 1.5 s is run so the stop can finish; the state must end at IDLE, not
        // DISCONNECT.
        run(1500);
        assertEquals(VpnState.IDLE, VpnManager.state);
        assertFalse(SignalService.isConnected());
        assertEquals(main.getString(R.string.op_connect), main.statusView.connectButton.getText().toString());
    }

    @Test
    public void disconnectWhileTheConnectCheckIsPendingStartsNoTunnelWhenTheCheckFails() throws Exception {
        register();
        MainActivity main = mainScreen().get();
        // Port 0 lets the system pick a free port; the socket is never accepted from, so requests
        // sit unanswered, and try-with-resources closes it when the test ends.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The connect check asks a host that takes the request and never answers (5 s timeout).
            ConfigManager.getInstance().defaultConfig.put("ping_url", new JSONArray().put("http://127.0.0.1:" + silent.getLocalPort() + "/"));
            tap(main.statusView.connectButton);
            // One second in, the check is still waiting on the silent host, so the state is still
            // CONNECTING.
            run(1000);
            assertEquals(VpnState.CONNECTING, VpnManager.state);
            // The background watch disconnects meanwhile.
            VpnManager.instance.stopVpn();
            // Six seconds outlasts the five-second timeout, so the failed check has finished; the
            // tunnel must stay down and the state stay DISCONNECT.
            run(6000);
            assertFalse(SignalService.isConnected());
            assertEquals(VpnState.DISCONNECT, VpnManager.state);
        }
    }

    @Test
    public void tapWhileConnectedDisconnectsAndOpensTheSummary() {
        MainActivity main = connected().get();
        String country = VpnManager.instance.currentServer.info.countryCode;
        // A connection of 1 h 2 min 3 s.
        AppInfoHelper.saveConnectTime(app, System.currentTimeMillis() - 3723_000L);
        tap(main.statusView.connectButton);
        assertTrue(main.disconnectDialog.isShowing());
        tap(main.disconnectDialog.findViewById(R.id.ad_ok));
        run(1000);
        assertEquals(VpnState.DISCONNECT, VpnManager.state);
        assertFalse(SignalService.isConnected());
        Intent summary = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DisconnectDetailActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(country, summary.getStringExtra("countryname"));
        // In the test setup the connected server's address is loopback, and that is what the
        // summary receives.
        assertEquals("127.0.0.1", summary.getStringExtra("ipaddress"));
        assertTrue(summary.getStringExtra("con_time"), summary.getStringExtra("con_time").matches("01:02:0[3-5]"));
    }

    @Test
    public void revokedVpnStopsTheEngineAndRemovesTheNotification() {
        register();
        ActivityController<MainActivity> main = mainScreen();
        // The watch service is created here because it posts the connection notification that the
        // revoke must remove.
        Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        tap(main.get().statusView.connectButton);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("notification", () -> Shadows.shadowOf(nm).getNotification(-1) != null);
        // onRevoke is the callback the system uses to withdraw a VPN's permission; no time is run
        // before the asserts, so the engine stop and notification removal happen within the call.
        Robolectric.buildService(SecureService.class).create().get().onRevoke();
        assertFalse(SignalService.isConnected());
        assertNull(Shadows.shadowOf(nm).getNotification(-1));
    }
}
