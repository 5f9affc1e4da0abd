/*
 * Checks the decisions the app's helpers make on fixed input. A small server config built from
 * JSON strings drives server selection and the VIP lists. Hand-made pool entries drive API host
 * ordering and rotation, and a local socket drives the HTTP client's timeout. Saved preferences
 * drive the auth headers, VIP gating and screen texts. Several tests write to shared statics such
 * as the ServerPool host list and VpnManager.instance, so their outcome depends on the state the
 * AppTest base leaves.
 */
package com.syterex.secure.vpn;

import static org.junit.Assert.*;

import com.signallab.lib.SignalService;
import com.syterex.secure.vpn.secure.activity.MainActivity;
import com.syterex.secure.vpn.secure.utils.net.HttpClients;

import app.ads.NetUtils;
import app.cache.ServerPool;
import app.config.ServerConfig;
import app.model.AuthInfo;
import app.stats.AppInfoHelper;
import app.stats.AppUtils;
import app.stats.NotificationHelper;
import app.util.JsonParser;
import app.vpn.VpnManager;
import app.vpn.VpnState;
import app.vpn.model.ServerInfo;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubserver.StubServer;

/**
 * The rules the app's features rest on: server choice and order, the API host pool, auth headers, VIP
 * gating, the JSON the caches hold, and the texts the screens show.
 */
public class RulesTest extends AppTest {

    /**
     * countryCode repeats the name argument, and host and port are fixed, so entries differ only
     * in id, name, label, vip, signal and tier.
     */
    private static String server(String id, String name, String label, boolean vip, float signal, int tier) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"label\":\"" + label + "\",\"countryCode\":\"" + name
                + "\",\"vip\":" + vip + ",\"signal\":" + signal + ",\"tier\":" + tier + ",\"host\":\"127.0.0.1\",\"port\":1}";
    }

    private static ServerConfig config() {
        // The free list holds four servers: two US/NY sharing one location, GB, and a VIP JP. The
        // vip block holds SG and FR. The ping URL points at the stub server's hello.txt. Of the
        // two US/NY entries only us-2 (signal 90) survives selection over us-1 (140), so the lower
        // value ranks better.
        return JsonParser.parseServerConfig("{\"info\":{},\"servers\":["
                + server("us-1", "US", "NY", false, 140, 0) + "," + server("us-2", "US", "NY", false, 90, 0) + ","
                + server("gb-1", "GB", "", false, 120, 0) + "," + server("jp-v", "JP", "", true, 60, 0)
                + "],\"portInfo\":{\"ports\":[443],\"appPackages\":[],\"serverKey\":\"k\"},\"credential\":\"free\","
                + "\"vip\":{\"servers\":[" + server("sg-v", "SG", "", true, 70, 0) + "," + server("fr-v", "FR", "", true, 50, 0)
                + "],\"credential\":\"paid\"},\"config\":{\"default\":{\"ping_url\":[\"" + StubServer.baseUrl() + "hello.txt\"]}}}");
    }

    /**
     * Keeps list order, so the assertions check order as well as membership.
     */
    private static List<String> ids(List<ServerInfo> servers) {
        List<String> ids = new ArrayList<>();
        for (ServerInfo si : servers) {
            ids.add(si.id);
        }
        return ids;
    }

    @Test
    public void serverChoiceKeepsTheTierAndTheBestScore() {
        ServerConfig config = config();
        // One server per name and label, free ones only, best (lowest) score first.
        assertEquals(Arrays.asList("us-2", "gb-1"), ids(NetUtils.selectBestServers(config.servers, 0, false)));
        // The VIP list comes from the config's vip block, not from the free list's jp-v. fr-v
        // (signal 50) comes before sg-v (70), again lowest first.
        assertEquals(Arrays.asList("fr-v", "sg-v"), ids(NetUtils.getVipServers(config, 0)));
        // The boolean picks the VIP list, and each call returns the head of the matching ranked
        // list above.
        assertEquals("us-2", NetUtils.getFirstItem(config, false).info.id);
        assertEquals("fr-v", NetUtils.getFirstItem(config, true).info.id);
    }

    @Test
    public void theScoreIsWeighedByLoss() {
        // Loss weighs in fully at once and half after fifteen minutes, so the lower base score can lose.
        assertTrue(NetUtils.computeScore(100, 50, 0) > NetUtils.computeScore(120, 0, 0));
        // With the third argument at 3600 and no loss, the result is exactly four times the first
        // argument: 100 gives 400, within 0.01.
        assertEquals(4 * 100f, NetUtils.computeScore(100, 0, 3600), 0.01f);
    }

    @Test
    public void apiHostPoolPrefersAnsweringHostsAndWrapsOnFailure() {
        // Each entry carries a host, a delay and the ping's exception. A delay of -1 with an
        // exception marks a failed ping.
        ServerPool.ServerEntry slow = new ServerPool.ServerEntry("s", 300, null);
        ServerPool.ServerEntry fast = new ServerPool.ServerEntry("f", 20, null);
        ServerPool.ServerEntry refused = new ServerPool.ServerEntry("r", -1, new java.io.IOException());
        ServerPool.ServerEntry timedOut = new ServerPool.ServerEntry("t", -1, new SocketTimeoutException());
        List<ServerPool.ServerEntry> entries = new ArrayList<>(Arrays.asList(timedOut, slow, refused, fast));
        // Sorting puts answering hosts first by delay ascending (20 before 300), then failed ones,
        // with a refused connection ahead of a timeout.
        Collections.sort(entries);
        assertEquals(Arrays.asList(fast, slow, refused, timedOut), entries);

        String base = ServerPool.currentBaseUrl();
        // buildUrl appends the endpoint path to whichever host the pool currently points at.
        assertEquals(base + "vip/v2/status/", ServerPool.buildUrl(ServerPool.ApiEndpoint.VipStatus));
        // A failed ping for an unknown host still adds that host to the pool, as the walk below
        // finds it.
        ServerPool.recordPing("http://other.invalid/", -1, null);
        List<String> visited = new ArrayList<>();
        // Advancing once per entry walks the whole ring. The last step lands back on the starting
        // host, so the index wraps rather than running off the end, and the step before it reaches
        // the newly added host, placed last.
        for (int i = 0; i < ServerPool.servers.size(); i++) {
            ServerPool.advanceIndex();
            visited.add(ServerPool.currentBaseUrl());
        }
        assertEquals("http://other.invalid/", visited.get(visited.size() - 2));
        assertEquals(base, visited.get(visited.size() - 1));
    }

    @Test
    public void anAnswerCutOffMidBodyIsAnErrorNotAHangOrAShortSuccess() throws Exception {
        // Port 0 lets the system pick a free port.
        try (ServerSocket peer = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = peer.accept()) {
                    // Promises 100 bytes but sends six, then holds the connection open for 3 s,
                    // longer than both the client timeout and the test's wait.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nsignal".getBytes());
                    Thread.sleep(3000);
                } catch (Exception ignore) {
                }
            }).start();
            HttpClients client = new HttpClients();
            // The 500 ms timeout must fire well before the peer's 3 s sleep ends.
            client.timeoutMillis = 500;
            // The FutureTask lets get(2, SECONDS) bound the test. A hang would surface as
            // TimeoutException and a short success as no exception, and both fail assertThrows.
            FutureTask<String> call = new FutureTask<>(() -> client.get("http://127.0.0.1:" + peer.getLocalPort() + "/hello.txt", null));
            new Thread(call).start();
            ExecutionException failed = assertThrows(ExecutionException.class, () -> call.get(2, TimeUnit.SECONDS));
            assertTrue(failed.getCause() instanceof SocketTimeoutException);
        }
    }

    @Test
    public void authHeadersCarryTheRegistrationAndItsRequestToken() throws Exception {
        AuthInfo auth = new AuthInfo();
        auth.authId = 1001;
        auth.authToken = 77;
        // Stores the registration in its toString form under register_info, where buildAuthHeaders
        // finds the id and token.
        NetUtils.getPrefs(app, null).edit().putString("register_info", auth.toString()).commit();
        Map<String, String> headers = AppUtils.buildAuthHeaders(app);
        assertEquals("1001", headers.get("s-auth-id"));
        assertEquals("77", headers.get("s-auth-token"));
        // MD5 of the fields in the server's order; the unreadable signature counts as 32 zeros.
        String input = "auth_id=1001&auth_token=77&app_package=" + app.getPackageName() + "&app_ver_code=1&app_signature="
                + "00000000000000000000000000000000";
        // Formats the digest as 32 lowercase, zero-padded hex digits to match the header's form.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(input.getBytes())));
        assertEquals(md5, headers.get("s-req-token"));
    }

    @Test
    public void vipServersAreRefusedToFreeUsers() throws Exception {
        VpnManager manager = VpnManager.instance;
        manager.updateServerConfig(config(), false);
        // selectMode 1 is the value a manual pick sets in ServerListTest. Together with the VIP
        // head fr-v as the current server, it models a free user who picked a VIP server.
        manager.selectMode = 1;
        manager.currentServer = NetUtils.getFirstItem(manager.serverConfig, true);
        manager.connect();
        // Gives the refused attempt time to act. Neither the signal service nor the manager state
        // may then report a connection.
        run(1500);
        assertFalse(SignalService.isConnected());
        assertNotEquals(VpnState.CONNECTED, VpnManager.state);

        // A saved VIP answer with code 0 grants VIP status, so the same connect now succeeds on
        // the same fr-v server.
        AppUtils.saveVipInfo(app, new org.json.JSONObject().put("code", 0));
        manager.connect();
        waitUntil("VIP connected", () -> VpnManager.state == VpnState.CONNECTED);
        assertEquals("fr-v", manager.currentServer.info.id);
    }

    @Test
    public void screenTextsForTimeAndTraffic() {
        MainActivity main = mainScreen().get();
        // 90061 s is 25 h 1 min 1 s, so hours are not wrapped at 24.
        AppInfoHelper.saveConnectTime(app, System.currentTimeMillis() - 90061 * 1000L);
        assertEquals("25:01:01", main.getConnectedTime());
        // A start time in the future yields zeros rather than a negative duration.
        AppInfoHelper.saveConnectTime(app, System.currentTimeMillis() + 60000);
        assertEquals("00:00:00", main.getConnectedTime());

        // 1536 bytes down shows as 1.5 (1536 / 1024). The up part shows 0 B and follows after two
        // spaces.
        String text = NotificationHelper.getInstance().buildContentText(1536, 0);
        assertTrue(text, text.startsWith(app.getString(R.string.label_down) + "1.5"));
        assertTrue(text, text.endsWith("  " + app.getString(R.string.label_up) + "0 B"));
    }
}
