/*
 * Shows an app-open ad each time the whole app returns to the foreground. The constructor hooks
 * the object into two things. The per-activity callbacks keep currentActivity pointing at the
 * latest started or resumed activity. The process lifecycle drives onStart, onPause and onResume.
 * A loaded ad waits in the static appOpenAd; onStart shows it over currentActivity unless one is
 * already showing or AdState.skipAppOpenAd is set, and dismissal or a show failure clears it and
 * requests the next one. onPause copies AdState.isExiting into skipAppOpenAd, which is how the
 * exit flow suppresses the ad.
 */
package com.syterex.secure.vpn.secure;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.syterex.secure.vpn.secure.app.MainApp;

import app.ads.AdUnitIds;
import app.AdState;
import app.ActivityHelper;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Null means no ad is ready; loadAd only requests when it is null, the load callback fills it,
     * and the show callbacks clear it.
     */
    public static AppOpenAd appOpenAd = null;
    public static AppOpenManager instance;
    public AppOpenAd.AppOpenAdLoadCallback loadCallback;
    public Activity currentActivity;

    /**
     * Set when the ad reports it is on screen and cleared on dismissal; while true, onStart makes
     * no second show attempt.
     */
    public static boolean isAdShowing = false;
    public final MainApp application;

    public AppOpenManager(MainApp myApplication) {

        Log.e("llll____Final", "111...AppOpenManager: ");

        this.application = myApplication;
        instance = this;

        this.application.registerActivityLifecycleCallbacks(this);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }


    /**
     * Returns at once while an ad is held, so callers must clear appOpenAd first to get a fresh
     * one; otherwise it requests a portrait ad for AdUnitIds.appOpenAdPath and the result arrives
     * in AppOpenLoadCallback.
     */
    public void loadAd() {

        Log.e("llll.....", "........appOpenAd ::: " + appOpenAd);

        if (appOpenAd == null) {
            // Create the request.
            loadCallback = new AppOpenLoadCallback();
            AdRequest adRequest = new AdRequest.Builder().build();
            // Load an ad.
            AppOpenAd.load(
                    this.application, AdUnitIds.appOpenAdPath, adRequest, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, this.loadCallback);
        }

    }

    /**
     * Stores a loaded ad for the next foreground start; a failed load only logs, leaving appOpenAd
     * null so the next start's loadAd requests again.
     */
    public class AppOpenLoadCallback extends AppOpenAd.AppOpenAdLoadCallback {
        @Override
        public void onAppOpenAdLoaded(AppOpenAd ad) {
            Log.e("llll............", "onAppOpenAdLoaded: ");
            appOpenAd = ad;

            long AD_EXPIRATION_TIME = new Date().getTime();
        }

        @Override
        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
            Log.e("llll____", "loadAdError :::: " + loadAdError.getMessage());
        }
    }


    /**
     * Runs when the process moves to the foreground, not on every activity start. The trailing
     * loadAd does nothing while an ad is still held, for example one left unshown because
     * skipAppOpenAd was true, so that ad is kept for the next start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

        Log.e("llll.....", "...onStart......::: " + isAdShowing);
        Log.e("llll.....", "...onStart......appOpenAd ::: " + appOpenAd);

        if (!isAdShowing && appOpenAd != null) {

            Log.e("llll=======AppOpen", "Will show ad.");

            if (!AdState.skipAppOpenAd) {

                appOpenAd.show(currentActivity, new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {

                        // Drop the shown ad so a new one gets loaded.
                        Log.e("llll.....", "show.......onAdDismissedFullScreenContent......");
                        // Cleared before loadAd because loadAd returns early while the field is
                        // non-null.
                        appOpenAd = null;
                        isAdShowing = false;
                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.e("llll.....", "show.......adError......::: " + adError.getMessage());
                        // An ad that failed to show is dropped too, so that a new one gets loaded.
                        appOpenAd = null;
                        loadAd();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        boolean adsEnabled = ActivityHelper.adsEnabled;
                        Log.e("llll.....", "show.......onAdShowedFullScreenContent......");
                        isAdShowing = true;
                    }
                });
            }

            Log.e("llll..App_onstart", "onStart");

        }

        Log.e("llll=======AppOpen", "Can not show ad.");
        loadAd();

        Log.e("llll...App_onstart", "onStart");
    }

    /**
     * Process-level pause: after the exit screen sets isExiting, this turns skipAppOpenAd on so a
     * later foreground start leaves the ad unshown; any other pause turns the skip off again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {

        Log.e("llll...App_onstart", "onPause" + "...ads_load ::: " + AdState.isExiting);

        if (!AdState.isExiting) {
            AdState.skipAppOpenAd = false;
        } else {
            AdState.skipAppOpenAd = true;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {

        Log.e("llll...App_onstart", "onResume");

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Dropped on any activity destruction so no destroyed activity is kept; the next start or
        // resume sets it again.
        currentActivity = null;
    }

}
