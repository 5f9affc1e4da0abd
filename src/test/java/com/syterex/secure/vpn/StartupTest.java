/*
 * Runs the app's start-up paths under Robolectric: Application.onCreate seeding the hosts and
 * crash handler, the crash handler's filter, the splash screen online, paused and offline, and the
 * more-apps list shown on the exit screen. Splash timing is measured from the test's own start.
 * newProcess() pauses the Choreographer and records uptime, and idleUntil() advances the main
 * looper to a fixed offset from it, so checks at 5900 ms and 6100 ms bracket the six-second
 * hand-off. Several tests end by waiting for ConnectionInitializer to stop.
 */
package com.syterex.secure.vpn;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syterex.secure.vpn.secure.MoreApp.ApiClient;
import com.syterex.secure.vpn.secure.MoreApp.AppList;
import com.syterex.secure.vpn.secure.activity.ExitActivity;
import com.syterex.secure.vpn.secure.activity.MainActivity;
import com.syterex.secure.vpn.secure.activity.SplashActivity;
import com.syterex.secure.vpn.secure.app.MainApp;

import app.ActivityHelper;
import app.ads.AdUnitIds;
import app.ads.NetUtils;
import app.cache.ServerPool;
import app.network.ConnectionInitializer;
import app.stats.SplashCountdown;
import app.ui.adapter.MoreAppAdapter;
import app.vpn.VpnManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/**
 * App start, splash (online and offline), more apps.
 */
public class StartupTest extends AppTest {
    /**
     * Uptime at setup, the base for every idleUntil offset.
     */
    private long start;

    @Before
    public void newProcess() {
        // The splash's statics start out like this in a new process.
        SplashActivity.remoteConfigFetched = false;
        // Frames follow the clock as on a device, so the logo's 11 s zoom does not move the clock
        // past the splash's 6 s timer while the activity is set up.
        ShadowChoreographer.setPaused(true);
        start = SystemClock.uptimeMillis();
    }

    /** Runs the main looper (without waiting) until the given time after the test's start. */
    private static void idleUntil(long start, long millis) {
        // Idles only the time still left until start + millis, clamped at 0 once that moment has
        // passed, so calls with rising offsets step forward without double counting. For example,
        // with start 1000, now 3000 and millis 5900, it idles 3900 ms.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, start + millis - SystemClock.uptimeMillis())));
    }

    @Test
    public void appStartSeedsTheApiHostsLoadsTheCachedServersAndInitialisesPushAndCrashHandler() throws Exception {
        // An earlier run left the server list in the cache; the next process starts without
        // singletons, API hosts or crash handler.
        register();
        VpnManager.instance = null;
        synchronized (ServerPool.class) {
            ServerPool.servers.clear();
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        ShadowLog.clear();
        // Calling onCreate directly replays process start on the cleared state.
        app.onCreate();
        assertSame(MainApp.crashHandler, Thread.getDefaultUncaughtExceptionHandler());
        // Push initialisation is detected only through its log line under the push library's tag.
        assertTrue(ShadowLog.getLogsForTag("OneSignal").stream().anyMatch(log -> log.msg.contains("initWithContext")));
        Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        for (String key : new String[] {"api_2", "api_3", "api_4"}) {
            // Each of the api_2 to api_4 manifest metadata hosts must be in the pool after start.
            assertNotNull(key, ServerPool.findServer(meta.getString(key)));
        }
        // The cached servers are applied asynchronously: six free and four VIP.
        waitUntil("cached servers applied", () -> VpnManager.instance.serverList.size() == 6);
        assertEquals(4, VpnManager.instance.backupServerList.size());
    }

    @Test
    public void crashHandlerSwallowsOnlyTheAdsLibrarysResultsAlreadySetError() throws Exception {
        // The static fallback handler is swapped for a recorder and restored in finally.
        Thread.UncaughtExceptionHandler before = MainApp.defaultExceptionHandler;
        List<Throwable> passedOn = new ArrayList<>();
        MainApp.defaultExceptionHandler = (thread, e) -> passedOn.add(e);
        try {
            // A single stack frame inside the tasks package marks an exception as coming from the
            // ads library.
            StackTraceElement[] inGms = {new StackTraceElement("com.google.android.gms.tasks.zzw", "zzb", null, 1)};
            IllegalStateException twice = new IllegalStateException("Results have already been set");
            twice.setStackTrace(inGms);
            IllegalStateException otherInGms = new IllegalStateException("Task is not yet complete");
            otherInGms.setStackTrace(inGms);
            IllegalStateException twiceElsewhere = new IllegalStateException("Results have already been set");
            // Each exception is thrown on its own thread and joined, so the handler runs before
            // the next one starts. Only the exception whose message and stack both match is
            // dropped, and the others are passed on in order.
            for (RuntimeException e : new RuntimeException[] {twice, otherInGms, twiceElsewhere}) {
                Thread thread = new Thread(() -> {
                    throw e;
                });
                thread.start();
                thread.join();
            }
            assertEquals(List.of(otherInGms, twiceElsewhere), passedOn);
        } finally {
            MainApp.defaultExceptionHandler = before;
        }
    }

    @Test
    public void splashAnimatesRegistersLoadsAdSettingsAndOpensTheMainScreenAfterSixSeconds() {
        // Cleared first so the assertions below show that the splash filled them.
        AdUnitIds.bannerAdPath = null;
        ActivityHelper.firstTimeFlag = false;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // 600 ms into the 11 s zoom, the scale is past 1.05 but not beyond 1.5.
        run(600);
        float scale = ((ImageView) splash.findViewById(R.id.logo_image)).getScaleX();
        assertTrue("logo zooms: " + scale, scale > 1.05f && scale <= 1.5f);

        waitUntil("registered", () -> NetUtils.getPrefs(app, null).contains("register_info"));
        waitUntil("remote ad settings", () -> SplashActivity.remoteConfigFetched);
        assertEquals("stub-banner-0", AdUnitIds.bannerAdPath);
        assertEquals("stub-native-0", AdUnitIds.nativeAd0Path);
        assertEquals("yes", AdUnitIds.adsFlag);
        assertTrue(ActivityHelper.firstTimeFlag);
        waitUntil("initializer done", () -> !ConnectionInitializer.running);

        // 5900 ms after start no activity has been started. By 6100 ms the main screen has been,
        // and the splash is finishing.
        idleUntil(start, 5900);
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        idleUntil(start, 6100);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashResumedAfterAPauseOpensTheMainScreenAtOnceAndOnlyOnce() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // A full pause-to-resume cycle makes the splash hand off at once instead of waiting.
        controller.pause().stop().restart().start().resume();
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        waitUntil("initializer done", () -> !ConnectionInitializer.running);
        // Idling past the six-second mark starts nothing more, so the timer does not open the main
        // screen a second time.
        idleUntil(start, 7000);
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());

        // The finished splash is paused and gone; one opened again in the process waits its time.
        controller.pause().stop().destroy();
        // A new splash in the same process does not hand off at once.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
        waitUntil("initializer done", () -> !ConnectionInitializer.running);
    }

    @Test
    public void offlineSplashCountsDownWithoutRegisteringOrAdSettingsAndStillOpensTheMainScreen() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Both the network list and the active network info are cleared, so the network checks see
        // no connection.
        Shadows.shadowOf(cm).clearAllNetworks();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        int registrations = server.received("v2/device/").size();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After 1.5 s the countdown is running with 1 to 3 seconds left. By 4.5 s it has finished
        // and cleared its timer.
        run(1500);
        SplashCountdown countdown = splash.timerHelper;
        assertNotNull(countdown.timer);
        assertTrue("seconds left: " + countdown.secondsLeft, countdown.secondsLeft >= 1 && countdown.secondsLeft <= 3);
        idleUntil(start, 4500);
        assertNull("countdown finished", countdown.timer);

        // Offline, there is no remote config, no registration in the prefs and no new request to
        // the device endpoint.
        assertFalse(SplashActivity.remoteConfigFetched);
        assertFalse(NetUtils.getPrefs(app, null).contains("register_info"));
        assertEquals(registrations, server.received("v2/device/").size());
        // The main screen still opens at the six-second mark.
        idleUntil(start, 6100);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashLoadsTheMoreAppsWhichTheExitGridShowsAndATapOpensTheStorePage() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Five apps arrive from the stub, and the last request names this package as account_name.
        waitUntil("more apps", () -> SplashActivity.appList.size() == 5);
        List<String> asked = server.received("console/api/api.php");
        assertTrue(asked.get(asked.size() - 1).contains("account_name=com.syterex.secure.vpn"));
        Set<String> names = new HashSet<>();
        for (AppList.DATum more : SplashActivity.appList) {
            names.add(more.getName());
        }
        assertEquals(Set.of("Photo Notes", "Quick Scanner", "Daily Weather", "Tiny Tasks", "Budget Book"), names);

        ExitActivity exit = exitScreen(mainScreen().get()).get();
        RecyclerView grid = exit.appRecyclerView;
        // Gives the grid half a second to lay out its rows.
        run(500);
        MoreAppAdapter adapter = (MoreAppAdapter) grid.getAdapter();
        assertEquals(5, grid.getChildCount());
        View row = grid.getChildAt(1);
        AppList.DATum shown = adapter.data.get(1);
        assertEquals(shown.getName(), ((TextView) row.findViewById(R.id.rv_textView)).getText().toString());
        // The stub logs icon requests as icons/ plus the file name after the icon URL's last
        // slash.
        String icon = "icons/" + shown.getIcon().substring(shown.getIcon().lastIndexOf('/') + 1);
        waitUntil("icon loaded", () -> !server.received(icon).isEmpty()
                && ((ImageView) row.findViewById(R.id.rv_imageView)).getDrawable() != null);
        // Tapping the row container opens a VIEW intent on the store URI for that app's package.
        tap(row.findViewById(R.id.rrelll));
        Intent store = Shadows.shadowOf(exit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + shown.getPackageName(), store.getDataString());
        waitUntil("initializer done", () -> !ConnectionInitializer.running);
    }

    @Test
    public void moreAppsServerDownLeavesTheExitGridEmpty() {
        // Port 1 on localhost makes the more-apps request fail. The wait looks for the failure log
        // under the tag i----.
        ApiClient.AppListUrl = "http://127.0.0.1:1/";
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil("request failed", () -> ShadowLog.getLogsForTag("i----").stream().anyMatch(log -> log.msg.startsWith("more apps:")));
        assertTrue(SplashActivity.appList.isEmpty());
        ExitActivity exit = exitScreen(mainScreen().get()).get();
        // With no apps, the exit screen leaves the grid without an adapter.
        assertNull(exit.appRecyclerView.getAdapter());
        waitUntil("initializer done", () -> !ConnectionInitializer.running);
    }
}
