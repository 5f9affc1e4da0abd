package com.syterex.secure.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.signallab.lib.SignalHelper;
import com.syterex.secure.vpn.secure.MoreApp.ApiClient;
import com.syterex.secure.vpn.secure.activity.ExitActivity;
import com.syterex.secure.vpn.secure.activity.MainActivity;
import com.syterex.secure.vpn.secure.app.MainApp;
import com.syterex.secure.vpn.secure.app.config.ConfigManager;
import com.syterex.secure.vpn.secure.service.AppService;

import app.ActivityHelper;
import app.ads.NetUtils;
import app.base.StatConfig;
import app.cache.ServerPool;
import app.network.ConnectionInitializer;
import app.startup.task.StatSubmitter;
import app.stats.NotificationHelper;
import app.stats.StatManager;
import app.vpn.VpnManager;
import app.vpn.VpnState;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import stubserver.StubServer;

/**
 * The host for the tests: Robolectric creates MainApp from the manifest; the local stub server is
 * the app's API and more-apps server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public StubServer server;
    public MainApp app;

    @Before
    public void setUpHost() {
        server = StubServer.start(StubServer.PORT);
        ApiClient.AppListUrl = StubServer.baseUrl();
        app = (MainApp) RuntimeEnvironment.getApplication();
        // The executor the previous test's MainApp.onTerminate stopped, and the stats manager it
        // made after the tear-down (bound to no VpnManager).
        StatSubmitter.instance = null;
        StatManager.instance = null;
        // The user has granted the VPN permission before, unless a test says otherwise.
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * The app's singletons outlive a test in the sandbox; a new process starts without them.
     */
    @After
    public void tearDownHost() {
        // The VPN is stopped while the singletons still exist, and 100 ms let the stop be
        // processed before they are dropped.
        SignalHelper.getInstance().stopVpn(app);
        run(100);
        VpnManager.instance = null;
        VpnManager.state = VpnState.IDLE;
        NotificationHelper.instance = null;
        StatManager.instance = null;
        ConfigManager.instance = null;
        // Back to true so each test's first main screen is a cold start, as the update test
        // expects.
        StatConfig.coldStart = true;
        AppService.instance = null;
        ActivityHelper.interstitialAd = null;
        ActivityHelper.shownCount = 0;
        ActivityHelper.lastShownTime = 0;
        ConnectionInitializer.running = false;
        ServerPool.servers = new java.util.ArrayList<>();
        ServerPool.currentIndex = -1;
    }

    /**
     * Runs the main looper in step with real time, so the app's own threads can answer.
     */
    public static void run(long millis) {
        // The bound is exclusive: run(0) does nothing, and run(100) takes five 20 ms steps.
        for (long t = 0; t < millis; t += 20) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after about 15000 ms of steps, that is 750 runs of 20 ms.
        for (int t = 0; t < 15000 && !condition.getAsBoolean(); t += 20) {
            run(20);
        }
        // Checked once more so the outcome of the last step counts, and the message names what
        // never happened.
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * A finger's tap on the view: down and up at its centre, dispatched to its window as Android does.
     */
    public static void tap(View view) {
        Shadows.shadowOf(Looper.getMainLooper()).idle(); // a window just shown is laid out
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates, where the root view dispatches.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 60 ms after the down, well under the long-press timeout, so it counts as a
        // tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the click is posted
    }

    public java.util.List<String> startedServices() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // getNextStartedService removes what it returns, so a later call lists only services
        // started after this one.
        for (android.content.Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers the device and loads the server list, as the splash screen does.
     */
    public void register() {
        new ConnectionInitializer(app, true).run();
        // Completion is judged by the saved register_info rather than by run() returning.
        waitUntil("registered", () -> NetUtils.getPrefs(app, null).contains("register_info"));
    }

    public ActivityController<MainActivity> mainScreen() {
        // Each call builds a new MainActivity, so every call after the first is a warm start.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Back on the main screen, as a user leaves the app: the exit screen built from the intent it starts.
     */
    public static ActivityController<ExitActivity> exitScreen(MainActivity main) {
        main.onBackPressed();
        android.content.Intent exit = Shadows.shadowOf(main).getNextStartedActivity();
        // Fails the test unless the back press started ExitActivity.
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        return Robolectric.buildActivity(ExitActivity.class, exit).setup();
    }

    /**
     * The main screen after a tap on the connect button has connected.
     */
    public ActivityController<MainActivity> connected() {
        register();
        ActivityController<MainActivity> main = mainScreen();
        tap(main.get().statusView.connectButton);
        // This waits on the static state that VpnManager posts to.
        waitUntil("connected", () -> VpnManager.state == VpnState.CONNECTED);
        return main;
    }
}
