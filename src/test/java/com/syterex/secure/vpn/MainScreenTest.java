/*
 * Exercises the features around the main screen: the traffic notification tied to the speed
 * switch, the notification's broadcast actions, the drawer's share, privacy and rate items, the
 * exit screen, test ads in three screens, the launch interstitial, the app-open ad and the rate
 * dialog. Much of this reads static state that lives across tests in one process, so resetScreens
 * clears the splash, AdState and AppService flags after each test, and the app-open test clears
 * AppOpenManager itself. Drawer taps go through menu, which also plays the drawer's slide by
 * drawing frames, because the drawer only settles when it is drawn.
 */
package com.syterex.secure.vpn;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.gms.ads.appopen.AppOpenAd;
import com.syterex.secure.vpn.secure.AppOpenManager;
import com.syterex.secure.vpn.secure.activity.DisconnectDetailActivity;
import com.syterex.secure.vpn.secure.activity.ExitActivity;
import com.syterex.secure.vpn.secure.activity.MainActivity;
import com.syterex.secure.vpn.secure.activity.SplashActivity;
import com.syterex.secure.vpn.secure.service.AppService;

import app.ActivityHelper;
import app.AdState;
import app.ads.NetUtils;
import app.stats.NotificationHelper;
import app.ui.rate.RateAppDialog;
import app.vpn.VpnManager;
import app.vpn.VpnState;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Speed notification, drawer menu, exit, notification actions, ads
 * and the rate dialog.
 */
public class MainScreenTest extends AppTest {
    /**
     * The store link that the rate buttons open when something can handle it; several tests
     * compare the data of started intents against it.
     */
    private static final String STORE = "market://details?id=com.syterex.secure.vpn";

    @After
    public void resetScreens() {
        SplashActivity.appList = null;
        SplashActivity.ratingDialogShown = false;
        AdState.isExiting = false;
        AdState.skipAppOpenAd = false;
        AppService.monitoring = false;
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns the notification posted with id -1, or null when none is showing.
        return Shadows.shadowOf(nm).getNotification(-1);
    }

    /** Runs the drawer's slide until it is open or closed: a scroller moves only when drawn. */
    private static void slide(MainActivity main, boolean open) {
        // A 1×1 bitmap is enough as a draw target: only the drawing pass matters, not the pixels.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // Steps 20 ms at a time for at most 3000 ms (150 steps) and stops as soon as the drawer
        // reaches the wanted state; the assert after the loop fails if it never does.
        for (int t = 0; t < 3000 && main.drawerLayout.isDrawerOpen(Gravity.START) != open; t += 20) {
            run(20);
            main.getWindow().getDecorView().draw(canvas);
        }
        assertEquals(open, main.drawerLayout.isDrawerOpen(Gravity.START));
    }

    /** The drawer opened with its menu button, the item tapped; the drawer closes after it. */
    private static void menu(MainActivity main, View item) {
        tap(main.findViewById(R.id.menu_left));
        slide(main, true);
        // The item is tapped only after the opening slide has ended, and the closing slide is then
        // waited for.
        tap(item);
        slide(main, false);
    }

    private static String started(android.app.Activity activity) {
        // Takes and consumes the next started activity's data URI; if nothing was started,
        // getNextStartedActivity returns null and this throws.
        return Shadows.shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void speedSwitchShowsTheTrafficNotificationAndOffRemovesIt() {
        register();
        MainActivity main = mainScreen().get();
        // The speed switch starts checked, and the main screen has already asked to start
        // AppService.
        assertTrue(main.speedSwitch.isChecked());
        assertTrue(startedServices().contains(AppService.class.getName()));
        // The shadow only records start requests, so the service is built here; its controller is
        // kept so it can be destroyed at the end.
        ServiceController<AppService> service = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        tap(main.statusView.connectButton);
        waitUntil("connected", () -> VpnManager.state == VpnState.CONNECTED);
        waitUntil("notification", () -> notification() != null && app.getString(R.string.op_connected)
                .equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        // The text must be two non-empty fields separated by two spaces.
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("Down: .+  Up: .+"));

        tap(main.speedSwitch);
        // The default true means a missing key would fail this check, so the tap must actually
        // store false.
        assertFalse(NetUtils.getPrefs(app, null).getBoolean("show_net_speed_notification", true));
        assertNull(notification());
        // A further 2.5 s must pass without the monitor's refresh posting the notification again.
        run(2500);
        assertNull(notification());
        service.destroy();
    }

    @Test
    public void notificationActionsOpenTheMainScreenOrRemoveTheNotification() {
        // A notification is posted first so the content action has one to leave in place and the
        // delete action has one to remove.
        NotificationHelper.getInstance().showNotification(app, false, "Tap to connect", "", null);
        // The content action opens the main screen from a receiver rather than an activity, which
        // is why the intent must carry FLAG_ACTIVITY_NEW_TASK.
        app.sendBroadcast(new Intent("NotificationUtil").putExtra("secure_key_action", "secure_content"));
        run(40);
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNotNull(notification());

        app.sendBroadcast(new Intent("NotificationUtil").putExtra("secure_key_action", "secure_delete"));
        run(40);
        assertNull(notification());
        // The delete action starts nothing; the earlier start was consumed above, so the queue is
        // now empty.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void drawerSharesRatesWithWebFallbackOpensPrivacyAndCloses() {
        MainActivity main = mainScreen().get();
        // Share goes through a chooser that wraps an ACTION_SEND intent whose text contains the
        // store's web page.
        menu(main, main.shareLayout);
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.syterex.secure.vpn"));

        menu(main, main.privacyLayout);
        assertEquals("https://policy.example/privacy.html", started(main));
        // By default the shadow starts any intent without checking for a handler, so the store
        // link goes through as is.
        menu(main, main.rateLayout);
        assertEquals(STORE, started(main));
        // Without a store app the rate item falls back to the store's web page.
        String web = "https://play.google.com/store/apps/details?id=com.syterex.secure.vpn";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        // Only the web page gets a handler, and checkActivities(true) makes starting an intent
        // with no handler throw, so the store link fails and the rate item has to fall back.
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        Shadows.shadowOf(app).checkActivities(true);
        menu(main, main.rateLayout);
        assertEquals(web, started(main));
    }

    @Test
    public void backOnTheMainScreenClosesTheDrawerThenOpensTheExitScreenWhoseButtonsRateStayOrExit() {
        MainActivity main = mainScreen().get();
        // Opened without the menu button; slide still has to play the animation by drawing.
        main.drawerLayout.openDrawer(Gravity.START);
        slide(main, true);
        // With the drawer open, back only closes it and starts nothing.
        main.onBackPressed();
        slide(main, false);
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        ExitActivity exit = exitScreen(main).get();
        // Back on the exit screen is ignored: the screen does not finish.
        exit.onBackPressed();
        assertFalse(exit.isFinishing());
        tap(exit.rateUsView);
        assertEquals(STORE, started(exit));
        // No leaves the app running, so isExiting stays false; yes, below, sets it and finishes
        // the screen.
        tap(exit.noView);
        assertTrue(exit.isFinishing());
        assertFalse(AdState.isExiting);

        ExitActivity again = exitScreen(main).get();
        tap(again.yesView);
        assertTrue(AdState.isExiting);
        assertTrue(again.isFinishing());
    }

    @Test
    public void nativeAndBannerTestAdsAreShownThroughTheAppsListeners() {
        MainActivity main = mainScreen().get();
        ExitActivity exit = exitScreen(main).get();
        // The summary screen hosts a banner and the other two a native ad; 100 ms lets all three
        // test ads load.
        DisconnectDetailActivity summary = Robolectric.buildActivity(DisconnectDetailActivity.class).setup().get();
        run(100);
        assertEquals("Test ad", ((TextView) main.statusView.adPlaceholder.findViewById(R.id.ad_headline)).getText().toString());
        // Once the ad is shown, the temporary layout is hidden with GONE, not INVISIBLE.
        assertEquals(View.GONE, main.statusView.tempAdLayout.getVisibility());
        assertEquals("Test ad", ((TextView) exit.adPlaceholderFrame.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(View.GONE, exit.tempFrame.getVisibility());
        // The banner is the container's first child, and its own first child holds the headline
        // text.
        ViewGroup banner = (ViewGroup) summary.bannerContainer.getChildAt(0);
        assertEquals("Test ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void launchInterstitialShowsOnceAndReloadsAndBackWithinTheGapOnlyAsksToExit() {
        // init loads the launch interstitial; 40 ms lets it load before the main screen opens and
        // shows it.
        ActivityHelper.init(app);
        run(40);
        MainActivity main = mainScreen().get();
        // shownCount of 1 means it was shown exactly once at launch, and isLoaded shows a new one
        // was loaded after that.
        assertEquals(1, ActivityHelper.shownCount);
        assertTrue(ActivityHelper.interstitialAd.isLoaded());

        // Back within the gap after the interstitial shows no second ad and starts nothing at
        // once; the exit screen starts only after 1.1 s.
        main.onBackPressed();
        assertEquals(1, ActivityHelper.shownCount);
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        run(1100);
        assertEquals(ExitActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appOpenAdShowsWhenTheAppReturnsButNotAfterExit() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Any manager left by an earlier test is unhooked from the process lifecycle and the
        // statics cleared, so this test's manager loads the first ad.
        if (AppOpenManager.instance != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(AppOpenManager.instance);
        }
        AppOpenManager.instance = null;
        AppOpenManager.appOpenAd = null;
        ActivityController<MainActivity> main = mainScreen();
        run(100);
        AppOpenAd first = AppOpenManager.appOpenAd;
        assertNotNull(first);
        // Stopping and restarting a second later brings the app back to the foreground: the loaded
        // ad is shown and a different one loaded in its place.
        main.pause().stop();
        run(1000);
        main.restart().resume();
        run(100);
        AppOpenAd next = AppOpenManager.appOpenAd;
        assertNotNull(next);
        assertNotSame(first, next);
        // Back while the host is finishing, the ad can't show: it is dropped and a new one loaded.
        main.pause().stop();
        run(1000);
        // The host is finishing when the app returns, so the ad is not shown but dropped, and a
        // new one is loaded.
        main.get().finish();
        main.restart().resume();
        run(100);
        assertNotSame(next, AppOpenManager.appOpenAd);
        next = AppOpenManager.appOpenAd;
        assertNotNull(next);

        ActivityController<ExitActivity> exit = exitScreen(main.get());
        main.pause().stop();
        // Yes on the exit screen sets AdState.isExiting; after that the relaunch must neither show
        // nor replace the loaded ad, hence assertSame.
        tap(exit.get().yesView);
        exit.pause().stop().destroy();
        main.destroy();
        run(1000);
        ActivityController<MainActivity> relaunched = mainScreen();
        run(100);
        assertSame(next, AppOpenManager.appOpenAd);
        relaunched.pause().stop().destroy();
        run(1000);
        // Unhooked and cleared so that no later test receives foreground events through this
        // manager.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(AppOpenManager.instance);
        AppOpenManager.instance = null;
    }

    @Test
    public void rateDialogFillsStarsUpToTheTappedOneAndOkCountsUpOpensTheStoreAndThanks() {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // The count starts at 1; OK must raise it to 2, and not-now must leave it there.
        prefs.edit().putInt("firsttime", 1).commit(); // rated once before
        DisconnectDetailActivity host = Robolectric.buildActivity(DisconnectDetailActivity.class).setup().get();
        RateAppDialog dialog = new RateAppDialog(host);
        dialog.show();
        // The dialog opens with one star filled; a tap fills every star up to and including the
        // tapped one, so tapping the second after the fourth empties the third and fourth.
        assertStars(dialog, 1);
        tap(dialog.fourStarView);
        assertStars(dialog, 4);
        tap(dialog.twoStarView);
        assertStars(dialog, 2);
        // The dialog holds a wake lock while it is open, and OK must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        tap(dialog.okView);
        assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(2, prefs.getInt("firsttime", 0));
        assertEquals(STORE, started(host));
        assertEquals("Thanks for rating....", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        RateAppDialog later = new RateAppDialog(host);
        later.show();
        // Not-now only dismisses: no count, no store page, no started activity.
        tap(later.notView);
        assertFalse(later.isShowing());
        assertEquals(2, prefs.getInt("firsttime", 0));
        assertNull(Shadows.shadowOf(host).getNextStartedActivity());
    }

    private static void assertStars(RateAppDialog dialog, int filled) {
        // Checks all five stars: indexes below filled must show the filled drawable and the rest
        // the empty one, so filled 2 means stars 0 and 1.
        for (int i = 0; i < 5; i++) {
            ImageView star = dialog.starViews[i];
            assertEquals(i < filled ? R.drawable.ic_rate_fill : R.drawable.ic_rate,
                    Shadows.shadowOf(star.getDrawable()).getCreatedFromResId());
        }
    }
}
