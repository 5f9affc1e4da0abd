/*
 * Robolectric tests against the stub server for the account-side flows. Each test registers the
 * device, prepares preferences, files or stub answers, then opens the main screen or runs a task
 * directly on the test thread. It waits until the server has received a request or a broadcast has
 * gone out, and checks both what was sent and what was kept.
 */
package com.syterex.secure.vpn;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.syterex.secure.vpn.secure.activity.MainActivity;

import app.ads.FileUtils;
import app.ads.NetUtils;
import app.cache.ServerPool;
import app.network.FeedbackUploader;
import app.network.ConnectionInitializer;
import app.network.InviteSender;
import app.network.VipStatusChecker;
import app.stats.AppInfoHelper;
import app.stats.AppUtils;
import app.stats.StatManager;
import app.util.JsonParser;
import app.vpn.VpnManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Referral invite, feedback upload, update check, VIP status, connection stats.
 * A refused upload uses a device whose saved registration the server does not know (it answers 401).
 */
public class AccountTest extends AppTest {

    /**
     * Overwrites register_info after register(), so the app still holds a registration while its
     * authenticated requests are refused.
     */
    private void refusedDevice() {
        NetUtils.getPrefs(app, null).edit().putString("register_info", "{\"auth_id\":1,\"auth_token\":1}").apply();
    }

    /** As the splash screen leaves it: the user accepted the terms. */
    private void termsAccepted() {
        NetUtils.getPrefs(app, null).edit().putBoolean("accept_gdpr", true).apply();
    }

    /**
     * Collects sent broadcasts whose int extra operation equals op; the default -1 keeps intents
     * without that extra out. Broadcasts pile up over a test, so callers compare counts such as 1,
     * then 2.
     */
    private List<Intent> operations(int op) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
            if (intent.getIntExtra("operation", -1) == op) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private File file(String name) {
        return new File(AppUtils.getFilePath(app, name));
    }

    @Test
    public void inviteReferrerIsSavedAndSentOnMainScreenStart() throws Exception {
        register();
        // Later checks count relative to this number, since the stub server's log may already hold
        // requests from this test's registration.
        int before = server.received("v2/invite/").size();
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        // An organic Play referrer must leave no referrer file; only the second, with
        // utm_source=invite and a uid, is stored verbatim.
        app.sendBroadcast(install.putExtra("referrer", "utm_source=google-play&utm_medium=organic"));
        run(100);
        assertFalse(file("referrer").exists());
        app.sendBroadcast(install.putExtra("referrer", "utm_source=invite&source=app&uid=42"));
        run(100);
        assertEquals("utm_source=invite&source=app&uid=42", FileUtils.readFile(file("referrer").getPath()));

        mainScreen();
        // Removal of the file is the sign the invite was sent; uid=42 must arrive as inviter 42
        // and source=app as source.
        waitUntil("invite sent", () -> !file("referrer").exists());
        List<String> invites = server.received("v2/invite/");
        assertEquals(before + 1, invites.size());
        JSONObject invite = new JSONObject(invites.get(before));
        assertEquals(42, invite.getLong("inviter"));
        assertEquals("invite", invite.getString("action"));
        assertEquals("app", invite.getString("source"));
    }

    @Test
    public void referrerIsKeptWhenTheServerRefusesTheInvite() {
        register();
        refusedDevice();
        int before = server.received("v2/invite/").size();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=invite&source=app&uid=42"));
        run(100);
        mainScreen();
        // Waiting also for InviteSender.running to clear keeps the file check from running while
        // the refused answer is still being handled.
        waitUntil("invite tried", () -> server.received("v2/invite/").size() > before && !InviteSender.running);
        assertTrue(file("referrer").exists());
    }

    @Test
    public void feedbackIsUploadedOnMainScreenStartAndThenDeleted() throws Exception {
        register();
        int before = server.received("v2/feedback/").size();
        // What the feedback form leaves behind.
        FileUtils.writeFile(file("thunder_fb").getPath(), "{\"content\":\"Cannot connect\",\"email\":\"a@b.example\"}");
        mainScreen();
        waitUntil("feedback uploaded", () -> !file("thunder_fb").exists());
        List<String> bodies = server.received("v2/feedback/");
        assertEquals(before + 1, bodies.size());
        assertEquals("Cannot connect", new JSONObject(bodies.get(before)).getString("content"));
    }

    @Test
    public void feedbackIsKeptWhenTheServerRefusesIt() {
        register();
        refusedDevice();
        int before = server.received("v2/feedback/").size();
        FileUtils.writeFile(file("thunder_fb").getPath(), "{\"content\":\"Cannot connect\"}");
        mainScreen();
        // As with the invite, the running flag must be clear before checking that a refused upload
        // leaves the file in place.
        waitUntil("upload tried", () -> server.received("v2/feedback/").size() > before && !FeedbackUploader.running);
        assertTrue(file("thunder_fb").exists());
    }

    @Test
    public void updateIsAskedOnAWarmMainScreenAndAnnouncedWhenNewer() throws Exception {
        register();
        int before = server.received("v2/version/").size();
        mainScreen();
        run(500);
        // tearDownHost sets StatConfig.coldStart back to true, so the first main screen of a test
        // counts as cold and asks nothing; the next build is warm.
        assertEquals("not on a cold start", before, server.received("v2/version/").size());

        // The newest version is installed: the answer has none and nothing is announced.
        PackageInfo installed = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionCode = 2;
        mainScreen();
        waitUntil("update broadcast", () -> operations(101).size() == 1);
        List<String> asked = server.received("v2/version/");
        assertEquals(before + 1, asked.size());
        assertTrue(asked.get(before).startsWith("os=Android&lang="));
        assertEquals("", operations(101).get(0).getStringExtra("updates"));
        // The day's check is recorded as the int from NetUtils.getTodayDate; removing it further
        // down lets a second check run on the same day.
        assertEquals(NetUtils.getTodayDate(), NetUtils.getPrefs(app, null).getInt("check_update_date", 0));
        run(100);
        assertNull(ShadowToast.getTextOfLatestToast());

        // An older one gets the newest announced.
        installed.versionCode = 1;
        NetUtils.getPrefs(app, null).edit().remove("check_update_date").commit();
        MainActivity warm = mainScreen().get();
        waitUntil("second update broadcast", () -> operations(101).size() == 2);
        // parseUpdateResult gives null unless versionCode is above 0, so this both parses the
        // extra and requires version 2, newer than the installed 1.
        assertEquals(2, JsonParser.parseUpdateResult(operations(101).get(1).getStringExtra("updates")).versionCode);
        run(100);
        assertEquals(warm.getString(R.string.tip_new_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vipStatusOnResumeSavesTheServersAnswer() throws Exception {
        register();
        termsAccepted();
        // The stub server grants VIP to this authId until a day from now; clearVip in finally
        // keeps it from reaching later tests on the same server.
        long id = AppInfoHelper.getAuthInfo(app).authId;
        long expire = System.currentTimeMillis() + 86400000L;
        server.setVip(id, expire);
        try {
            mainScreen();
            waitUntil("VIP status broadcast", () -> operations(103).size() == 1);
        } finally {
            server.clearVip(id);
        }
        assertTrue(AppUtils.isVip(app));
        assertEquals(expire, AppUtils.getVipInfo(app).getLong("expire"));
    }

    @Test
    public void storedVipIsClearedByNotVipButKeptWhileOffline() throws Exception {
        register();
        termsAccepted();
        // The stub server holds no VIP for this device, so its answer must clear this stored entry
        // and getVipInfo then gives null.
        JSONObject vip = new JSONObject().put("code", 0).put("expire", System.currentTimeMillis() + 86400000L);
        AppUtils.saveVipInfo(app, vip);
        mainScreen();
        waitUntil("not VIP", () -> operations(103).size() == 1);
        assertNull(AppUtils.getVipInfo(app));

        // Three minutes later the API host cannot be reached: what is stored stays.
        AppUtils.saveVipInfo(app, vip);
        NetUtils.getPrefs(app, null).edit().putLong("vip_status_query_success_time", System.currentTimeMillis() - 240000L).apply();
        // The real hosts are kept so finally can restore them; the single entry at port 0 cannot
        // be reached. Both swaps hold the ServerPool class lock and reset currentIndex to -1, as
        // tearDownHost does.
        List<ServerPool.ServerEntry> hosts = new ArrayList<>(ServerPool.servers);
        synchronized (ServerPool.class) {
            ServerPool.servers = new ArrayList<>();
            ServerPool.servers.add(new ServerPool.ServerEntry("http://127.0.0.1:0/", 1, null));
            ServerPool.currentIndex = -1;
        }
        try {
            mainScreen();
            waitUntil("offline check done", () -> operations(103).size() == 2);
        } finally {
            synchronized (ServerPool.class) {
                ServerPool.servers = hosts;
                ServerPool.currentIndex = -1;
            }
        }
        assertTrue(AppUtils.isVip(app));
    }

    @Test
    public void refusedVipQueryClearsStoredVipAndRefusedRegistrationMarksTheDevice() throws Exception {
        register();
        refusedDevice();
        AppUtils.saveVipInfo(app, new JSONObject().put("code", 0).put("expire", System.currentTimeMillis() + 86400000L));
        // Both tasks run on the test thread, so their effects can be asserted right after, without
        // waiting.
        new VipStatusChecker(app).run();
        assertNull(AppUtils.getVipInfo(app));

        // With register_info gone the initializer registers anew, which the stub server now
        // refuses; refuseRegistrations(false) in finally restores normal answers.
        NetUtils.getPrefs(app, null).edit().remove("register_info").commit();
        server.refuseRegistrations(true);
        try {
            new ConnectionInitializer(app, true).run();
        } finally {
            server.refuseRegistrations(false);
        }
        assertNull(AppInfoHelper.getAuthInfo(app));
        assertTrue(VpnManager.instance.isIllegal());
    }

    @Test
    public void connectionStatsAreUploadedTenSecondsAfterConnecting() throws Exception {
        // The upload waits for 10 seconds of main-looper time, which idleFor supplies at once; the
        // request itself still needs real time, hence waitUntil.
        connected();
        int before = server.received("v2/connection/").size();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil("stats uploaded", () -> server.received("v2/connection/").size() > before);
        // server_ip is the stub server's loopback address; upload plus download above zero shows
        // the connection's traffic was counted.
        JSONObject record = new JSONObject(server.received("v2/connection/").get(before)).getJSONArray("connections").getJSONObject(0);
        assertEquals("127.0.0.1", record.getString("server_ip"));
        assertEquals("success", record.getString("status"));
        assertTrue(record.getLong("upload") + record.getLong("download") > 0);
        assertTrue(record.getLong("end") >= record.getLong("start"));
    }

    @Test
    public void refusedStatsAreKeptEncryptedAndSentWithTheNextFlush() throws Exception {
        connected();
        String registration = NetUtils.getPrefs(app, null).getString("register_info", null);
        refusedDevice();
        int before = server.received("v2/connection/").size();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The refused records stay in stat.prefs under connections; no plain server_ip text in
        // them shows they are stored encrypted, and decrypting gives the record id to look for
        // later.
        waitUntil("stats kept", () -> app.getSharedPreferences("stat.prefs", 0).contains("connections"));
        String kept = app.getSharedPreferences("stat.prefs", 0).getString("connections", "");
        assertFalse(kept.contains("server_ip"));
        String id = new JSONArray(NetUtils.decryptWithDefaultKey(kept)).getJSONObject(0).getString("id");

        // Later, in a new process (only stat.prefs is left), the device is known again.
        StatManager.instance = null;
        NetUtils.getPrefs(app, null).edit().putString("register_info", registration).apply();
        StatManager.getInstance().flushStats();
        waitUntil("kept stats sent", () -> !app.getSharedPreferences("stat.prefs", 0).contains("connections"));
        List<String> sent = server.received("v2/connection/");
        // Two new requests arrive, the refused one and the flush, whose body carries the kept
        // record's id.
        assertEquals(before + 2, sent.size());
        assertTrue(sent.get(before + 1).contains(id));
    }
}
