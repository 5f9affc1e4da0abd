/*
 * Tests the per-app VPN list, in which each listed app has a switch and turning one off excludes
 * that app from the tunnel. Before each test four packages are installed, one without the INTERNET
 * permission; the list shows only the three that request it, sorted by label regardless of case,
 * as Alpha, beta, Gamma. Excluded package names are kept as a string set in the disable_app_list
 * preferences, which saved reads back. On back a changed choice is saved; while connected the
 * screen first asks, and choosing the first button returns RESULT_OK, after which the main screen
 * disconnects and connects again.
 */
package com.syterex.secure.vpn;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.syterex.secure.vpn.secure.activity.MainActivity;
import com.syterex.secure.vpn.secure.activity.ProxyAppListActivity;
import com.syterex.secure.vpn.secure.service.SecureService;

import app.ads.NetUtils;
import app.model.AppInfo;
import app.vpn.VpnManager;
import app.vpn.VpnState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Per-app VPN (ProxyAppListActivity).
 */
public class ProxyAppListTest extends AppTest {

    @Before
    public void installApps() {
        // Installed out of order and in mixed case so the list's sort shows; Offline lacks
        // INTERNET and must be left off the list.
        install("org.beta", "beta", true);
        install("org.gamma", "Gamma", true);
        install("org.offline", "Offline", false);
        install("org.alpha", "Alpha", true);
    }

    private void install(String pkg, String label, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // A null permission list models an app that requests nothing, which keeps it off the list.
        info.requestedPermissions = internet ? new String[] {Manifest.permission.INTERNET} : null;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ProxyAppListActivity open(android.content.Intent intent) {
        ProxyAppListActivity proxy = Robolectric.buildActivity(ProxyAppListActivity.class, intent).setup().get();
        // The apps are listed after setup returns, so this waits until the adapter has at least
        // one row.
        waitUntil("apps listed", () -> proxy.adapter.getCount() > 0);
        return proxy;
    }

    private static List<String> names(ProxyAppListActivity proxy) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data, not the rows on screen, so the order is that of the sorted
        // list.
        for (AppInfo info : proxy.adapter.apps) {
            names.add(info.name);
        }
        return names;
    }

    /** Taps the switch in the row of the app with this name. */
    private static void tap(ProxyAppListActivity proxy, String name) {
        ListView list = proxy.listView;
        // Idling the main looper first lets pending layout run so the rows exist as the list's
        // children.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // the loaded rows are laid out
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by their shown label; only laid-out children are searched, and a
            // missing label fails the test.
            if (((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString().equals(name)) {
                tap(list.getChildAt(i).findViewById(R.id.app_switch));
                return;
            }
        }
        fail("no row " + name);
    }

    private Set<String> saved() {
        return NetUtils.getPrefs(app, "disable_app_list").getStringSet("disable_app_list", null);
    }

    @Test
    public void excludedAppIsSavedAndRestartReconnectsTheMainScreen() {
        MainActivity main = connected().get();
        // Drains the start requests recorded so far so that the later wait sees only those from
        // the reconnect.
        startedServices(); // the first connect's
        // Opened without animation so that its item can be tapped at once.
        main.drawerLayout.openDrawer(android.view.Gravity.START, false);
        tap(main.proxySettingLayout);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
        // This request code is what the main screen uses to learn that the app list was changed.
        assertEquals(1001, request.requestCode);
        ProxyAppListActivity proxy = open(request.intent);
        assertEquals(List.of("Alpha", "beta", "Gamma"), names(proxy));
        assertEquals("Use VPN for 3 apps", proxy.headerTitle.getText().toString());
        // The list screen places one ad view in its ad layout.
        assertEquals(1, proxy.adLayout.getChildCount());

        tap(proxy, "beta");
        assertEquals("Use VPN for 2 apps", proxy.headerTitle.getText().toString());
        // With one app off, the select-all switch shows its off drawable.
        assertEquals(R.drawable.img_notification_switch_off, Shadows.shadowOf(proxy.selectAllSwitch.getDrawable()).getCreatedFromResId());
        proxy.onBackPressed();
        assertTrue(proxy.tipDialog.isShowing());
        // The first button saves the set and sets RESULT_OK, the path that restarts the tunnel.
        tap(proxy.tipDialog.findViewById(R.id.btn_1));
        assertEquals(Set.of("org.beta"), saved());
        assertTrue(proxy.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(proxy).getResultCode());

        // RESULT_OK makes the main screen disconnect at once and then connect again; start
        // requests are gathered across polls because each read drains them.
        Shadows.shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(VpnState.DISCONNECT, VpnManager.state);
        List<String> started = new ArrayList<>();
        waitUntil("reconnected", () -> {
            started.addAll(startedServices());
            return started.contains(SecureService.class.getName()) && VpnManager.state == VpnState.CONNECTED;
        });
    }

    @Test
    public void allExcludedIsRefusedAndWithoutVpnBackSavesWithoutAsking() {
        ProxyAppListActivity proxy = open(null);
        assertEquals("Use VPN for 3 apps", proxy.headerTitle.getText().toString());
        // With every app on, select-all turns every app off.
        tap(proxy.selectAllLayout);
        assertEquals("Use VPN for 0 apps", proxy.headerTitle.getText().toString());
        proxy.onBackPressed();
        // Refused: a warning says none is selected, the screen stays open and nothing is saved.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tip_none_select),
                ((TextView) warning.findViewById(R.id.message)).getText().toString());
        assertFalse(proxy.isFinishing());
        assertNull(saved());

        tap(proxy.selectAllLayout);
        assertEquals("Use VPN for 3 apps", proxy.headerTitle.getText().toString());
        tap(proxy, "Gamma");
        proxy.onBackPressed();
        // Not connected, back saves without ever creating the tip dialog.
        assertNull(proxy.tipDialog);
        assertTrue(proxy.isFinishing());
        assertEquals(Set.of("org.gamma"), saved());
        // The next visit shows the saved choice.
        assertEquals("Use VPN for 2 apps", open(null).headerTitle.getText().toString());

        // Every listed app excluded, and one since uninstalled: the switch is off, a tap turns all on.
        NetUtils.getPrefs(app, "disable_app_list").edit()
                .putStringSet("disable_app_list", Set.of("org.alpha", "org.beta", "org.gamma", "org.removed")).apply();
        ProxyAppListActivity stale = open(null);
        tap(stale.selectAllLayout);
        // The header counts three, not four, so the uninstalled name is not counted once all are
        // on.
        assertEquals("Use VPN for 3 apps", stale.headerTitle.getText().toString());
    }

    @Test
    public void whileConnectedSwappedAppsAskAndLaterSavesWithoutRestart() {
        // Alpha starts excluded, so the list opens with two apps in use.
        NetUtils.getPrefs(app, "disable_app_list").edit().putStringSet("disable_app_list", Set.of("org.alpha")).apply();
        connected();
        ProxyAppListActivity proxy = open(null);
        assertEquals("Use VPN for 2 apps", proxy.headerTitle.getText().toString());
        // Turning Alpha on and Gamma off keeps the count at two but changes the set, which is
        // enough to make back ask.
        tap(proxy, "Alpha");
        tap(proxy, "Gamma");
        proxy.onBackPressed();
        assertTrue(proxy.tipDialog.isShowing());
        // The second button saves the new set but returns RESULT_CANCELED, so the main screen does
        // not restart and the state stays CONNECTED.
        tap(proxy.tipDialog.findViewById(R.id.btn_2));
        assertEquals(Set.of("org.gamma"), saved());
        assertTrue(proxy.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(proxy).getResultCode());
        assertEquals(VpnState.CONNECTED, VpnManager.state);
    }
}
