/*
 * Drives ConnectionInitializer, the cache helpers and ServerActivity against the stub HTTP server.
 * It checks registration, fetching and applying the server list, its fallbacks to cached and
 * bundled lists, and how the list screen shows, picks and refreshes servers. The initializer
 * reports progress as broadcasts, which ops() picks out. The tests read those broadcasts along
 * with VpnManager.instance's lists, the prefs and cache files, and the stub server's request log.
 * apiHost() rewrites the static ServerPool so the initializer can be pointed at a dead port or
 * back at the stub.
 */
package com.syterex.secure.vpn;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;

import com.syterex.secure.vpn.secure.activity.MainActivity;
import com.syterex.secure.vpn.secure.activity.ServerActivity;
import com.syterex.secure.vpn.secure.service.SecureService;

import app.ads.FileUtils;
import app.ads.NetUtils;
import app.cache.ServerPool;
import app.config.ServerConfig;
import app.network.ConnectionInitializer;
import app.network.VipStatusChecker;
import app.stats.AppInfoHelper;
import app.stats.AppUtils;
import app.vpn.VpnManager;
import app.vpn.VpnState;
import app.vpn.model.ServerInfo;
import app.vpn.model.ServerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Registration and server list (with its fallbacks), the server list screen.
 */
public class ServerListTest extends AppTest {

    /** The operation broadcasts the app has sent, in order. */
    private List<Intent> ops() {
        // Reads every broadcast the shadowed application recorded, in send order, and keeps the
        // main-screen operation action. Each carries an int operation code, and the first also
        // carries a boolean result.
        return Shadows.shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "secure_handler_operation_on_mainactivity".equals(i.getAction())).collect(Collectors.toList());
    }

    private static Set<String> ids(List<ServerItem> items) {
        // A TreeSet makes the comparisons ignore order and duplicates.
        return items.stream().map(item -> item.info.id).collect(Collectors.toCollection(TreeSet::new));
    }

    private static void apiHost(String host) {
        // Holds ServerPool.class while the host list is rebuilt with only the given host and
        // currentIndex is reset to -1 along with it.
        synchronized (ServerPool.class) {
            ServerPool.servers.clear();
            ServerPool.recordPing(host, -1, null);
            ServerPool.currentIndex = -1;
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void initializerRegistersFetchesPingsAndAppliesTheServerList() {
        // start() runs the initializer on its own thread, so the test polls for operation 105,
        // which it treats as the end of the run.
        new ConnectionInitializer(app, false, true).start();
        waitUntil("op 105", () -> ops().stream().anyMatch(i -> i.getIntExtra("operation", 0) == 105));
        // The first broadcast is code 100 with a true result. Afterwards the auth info, the
        // isp_info file and the IP lookup's country code are all saved.
        assertEquals(100, ops().get(0).getIntExtra("operation", 0));
        assertTrue(ops().get(0).getBooleanExtra("result", false));
        assertNotNull(AppInfoHelper.getAuthInfo(app));
        assertTrue(new File(app.getFilesDir(), "isp_info").exists());
        assertEquals("US", NetUtils.getPrefs(app, null).getString("ip_api_country_code", null));

        VpnManager manager = VpnManager.instance;
        // Free and VIP servers end up in separate lists: six free and four VIP.
        assertEquals(Set.of("us-ny-1", "us-ny-2", "gb-lon-1", "de-fra-1", "nl-ams-1", "ca-tor-1"), ids(manager.serverList));
        assertEquals(Set.of("us-la-vip-1", "jp-tyo-vip-1", "sg-sin-vip-1", "fr-par-vip-1"), ids(manager.backupServerList));
        // Every configured server got a ping result, since a delay of 0 or more is required.
        for (ServerInfo server : manager.serverConfig.servers) {
            assertTrue(server.id + " pinged", server.delay >= 0);
        }
        // The fetched list is also written to cache_server_0 with its six servers.
        assertEquals(6, NetUtils.loadServiceList(app, "cache_server_0").servers.size());
    }

    @Test
    public void withoutAFreshAnswerTheCachedListIsUsedElseTheBundledOne() {
        // The API does not answer and nothing is cached: the bundled list is applied and cached.
        apiHost("http://127.0.0.1:1/");
        // run() works on the calling thread, so the assertions below see its finished effects.
        // Port 1 makes every API request fail.
        new ConnectionInitializer(app, true).run();
        // Registration fails (false result, no auth info), yet the next broadcast is still 105, so
        // applying a list does not wait on registering.
        assertNull(AppInfoHelper.getAuthInfo(app));
        assertFalse(ops().get(0).getBooleanExtra("result", true));
        assertEquals(105, ops().get(1).getIntExtra("operation", 0));
        assertEquals(6, VpnManager.instance.serverList.size());
        String cachePath = AppUtils.getFilePath(app, "cache_server_0");
        // The cache now holds exactly the bundled default config text.
        assertEquals(AppUtils.loadDefaultConfig(app), FileUtils.readFile(cachePath));

        // An earlier answer in the cache (here a single server) wins over the bundled list.
        ServerConfig earlier = NetUtils.loadServiceList(app, "cache_server_0");
        // subList(2, 3) keeps only the third server, gb-lon-1 by the assertion below.
        earlier.servers = earlier.servers.subList(2, 3);
        AppUtils.saveCacheServer(app, earlier.toString());
        new ConnectionInitializer(app, true).run();
        assertEquals(Set.of("gb-lon-1"), ids(VpnManager.instance.serverList));

        // With the API back, a list checked moments ago is taken from the cache without asking.
        apiHost(StubServer.baseUrl());
        // A check time of now marks the cached list as fresh.
        AppInfoHelper.saveTime(app, "server_check_time", System.currentTimeMillis());
        // Counting server-list requests before and after shows no new one was sent, while
        // registration still happened.
        int asked = server.received("v2/server/").size();
        new ConnectionInitializer(app, false).run();
        assertNotNull(AppInfoHelper.getAuthInfo(app));
        assertEquals(asked, server.received("v2/server/").size());
        assertEquals(Set.of("gb-lon-1"), ids(VpnManager.instance.serverList));

        // A sync asked for minutes after the last check waits for the five-hour interval.
        AppInfoHelper.saveTime(app, "server_check_time", System.currentTimeMillis() - 10 * 60_000L);
        // Ten minutes since the last check falls inside the interval, so no initializer is left
        // running.
        AppUtils.startConfigSync(app, false);
        assertFalse(ConnectionInitializer.running);
    }

    @Test
    public void bottomBarOpensTheListWhereAPickedRowBecomesTheServerTheMainScreenReconnectsTo() {
        MainActivity main = connected().get();
        startedServices();
        // Picks a server other than the current one so the reconnect can be seen.
        String pick = VpnManager.instance.currentServer.info.id.equals("gb-lon-1") ? "nl-ams-1" : "gb-lon-1";
        tap(main.bottomLayout);
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        ServerActivity list = Robolectric.buildActivity(ServerActivity.class, open).setup().get();
        // There are two pages, and the free server page comes first. The VIP page's fragment has
        // vip set and holds four servers.
        FragmentPagerAdapter pages = (FragmentPagerAdapter) list.viewPager.getAdapter();
        assertEquals(2, pages.getCount());
        assertSame(list.serverFragment, pages.getItem(0));
        assertTrue(list.vpnFragment.vip);
        assertEquals(4, list.vpnFragment.adapter.getCount());

        // One row per location, best first.
        ListView rows = list.serverFragment.serverList;
        // Five rows for six free servers: us-ny-1 and us-ny-2 share a location, so one of them is
        // dropped.
        assertEquals(5, rows.getChildCount());
        List<ServerInfo> shown = list.serverFragment.adapter.servers;
        List<String> ids = shown.stream().map(s -> s.id).collect(Collectors.toList());
        // Rows are found through the adapter's server order, so the checks do not depend on the
        // scores.
        View row = rows.getChildAt(ids.indexOf("gb-lon-1"));
        assertEquals("United Kingdom", text(row, R.id.tv_country));
        assertEquals("London", text(row, R.id.tv_area));
        // Flag and signal images are compared by the drawable resource they were created from.
        assertEquals(R.drawable.flag_gb, Shadows.shadowOf(((ImageView) row.findViewById(R.id.img_country)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.img_signal04, Shadows.shadowOf(((ImageView) row.findViewById(R.id.img_signal)).getDrawable()).getCreatedFromResId());

        int at = ids.indexOf(pick);
        tap(rows.getChildAt(at));
        // The tap closes the list and sets selectMode to 1.
        assertTrue(list.isFinishing());
        assertEquals(1, VpnManager.instance.selectMode);
        // Operation 107: the main screen restarts the tunnel with the picked server.
        List<String> started = new ArrayList<>();
        // Collects across polls until SecureService shows up among the started services.
        waitUntil("engine restarted", () -> {
            started.addAll(startedServices());
            return started.contains(SecureService.class.getName());
        });
        waitUntil("connected", () -> VpnManager.state == VpnState.CONNECTED);
        assertEquals(pick, VpnManager.instance.currentServer.info.id);

        // Opened again, the list marks the picked row.
        ListView again = Robolectric.buildActivity(ServerActivity.class).setup().get().serverFragment.serverList;
        for (int i = 0; i < again.getChildCount(); i++) {
            int background = Shadows.shadowOf(again.getChildAt(i).findViewById(R.id.item_layout).getBackground()).getCreatedFromResId();
            assertEquals(i == at ? R.drawable.couuntry_bg_selected : R.drawable.rectangle_country_bg, background);
        }
    }

    @Test
    public void vipUsersGetTheVipPageFirst() {
        // A VIP expiry one day ahead (86,400,000 ms) is set on the stub only for the checker's run
        // and cleared at once. The screen therefore has to rely on the VIP state the checker
        // saved.
        register();
        long authId = AppInfoHelper.getAuthInfo(app).authId;
        server.setVip(authId, System.currentTimeMillis() + 86_400_000L);
        new VipStatusChecker(app).run();
        server.clearVip(authId);
        ServerActivity list = Robolectric.buildActivity(ServerActivity.class).setup().get();
        // For a VIP user the VIP page is both first and current, with four VIP rows, while the
        // free page still holds five.
        assertSame(list.vpnFragment, ((FragmentPagerAdapter) list.viewPager.getAdapter()).getItem(0));
        assertSame(list.vpnFragment, list.currentFragment);
        assertEquals(4, list.vpnFragment.serverList.getChildCount());
        assertTrue(list.vpnFragment.adapter.servers.stream().allMatch(s -> s.vip));
        assertEquals(5, list.serverFragment.adapter.getCount());
    }

    @Test
    public void refreshIconReloadsTheListsAlsoWhenARefreshIsAlreadyRunning() {
        ServerActivity list = Robolectric.buildActivity(ServerActivity.class).setup().get();
        // The list is empty before any initializer has applied a list.
        assertEquals(0, list.serverFragment.adapter.getCount());
        // The splash's initializer is still at work: the tap asks it to update the screen.
        new ConnectionInitializer(app, false, true).start();
        // The tap shows the spinner at once, and the initializer already running delivers both
        // lists: five free and four VIP.
        tap(list.rightIcon);
        assertTrue(list.swipeLayout.isRefreshing());
        waitUntil("lists loaded", () -> list.serverFragment.adapter.getCount() == 5 && !list.swipeLayout.isRefreshing());
        assertEquals(4, list.vpnFragment.adapter.getCount());

        // Otherwise the tap runs a forced refresh of its own.
        int asked = server.received("v2/server/").size();
        // With nothing running, the tap sends exactly one new server-list request.
        tap(list.rightIcon);
        waitUntil("refreshed", () -> !list.swipeLayout.isRefreshing());
        assertEquals(asked + 1, server.received("v2/server/").size());
    }

    @Test
    public void refreshWithoutNetworkSaysSoAndAsksNothing() {
        ServerActivity list = Robolectric.buildActivity(ServerActivity.class).setup().get();
        // Removing every network makes the tap show the no-network toast and start nothing.
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        int asked = server.received("v2/server/").size();
        tap(list.rightIcon);
        assertEquals(list.getString(R.string.tip_no_network_desc), ShadowToast.getTextOfLatestToast());
        assertFalse(ConnectionInitializer.running);
        // After 300 ms the spinner is still off and the stub has seen no new request.
        run(300);
        assertFalse(list.swipeLayout.isRefreshing());
        assertEquals(asked, server.received("v2/server/").size());
    }
}
