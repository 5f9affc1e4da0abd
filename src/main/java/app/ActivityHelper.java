package app;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import app.ads.AdUnitIds;
import app.stats.AppUtils;

/**
 * The interstitial ad and its settings (most of them remote, see SplashConfigCallback).
 */
public class ActivityHelper {
    public static boolean isEnabled = true;
    public static boolean adsEnabled = true;
    public static boolean interstitialShown = false;
    public static boolean firstTimeFlag = false;
    public static boolean flagOne = false;
    public static boolean flagTwo = false;
    public static int maxInterAdsShow = 3;
    /**
     * Seconds between two interstitials.
     */
    public static int gapBetweenInterAds = 30;
    public static int interCountDownTimer = 5;
    public static int maxRetry;
    public static int minCount;
    public static int maxCount;
    public static int retryCount;
    public static int timeoutMs;
    public static InterstitialAd interstitialAd;
    public static int shownCount = 0;
    public static long lastShownTime = 0;

    /**
     * Creates the interstitial once and loads it unless it is loaded; a closed ad loads the next.
     */
    public static void init(Context context) {
        // VIP users and a switched-off ad never create or load the interstitial, and nothing is
        // shown later either.
        if (!isEnabled || AppUtils.isVip(context)) {
            return;
        }
        if (interstitialAd == null) {
            // Built on the application context, so the static field never holds on to an activity.
            interstitialAd = new InterstitialAd(context.getApplicationContext());
            interstitialAd.setAdUnitId(AdUnitIds.interstitialAdPath);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Each closed ad starts loading the next one, so another is ready for the next
                    // showInterstitial.
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        }
        if (!interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Shows the loaded interstitial unless maxInterAdsShow were shown already or the last one was
     * less than gapBetweenInterAds seconds ago.
     */
    public static void showInterstitial(Activity activity) {
        if (!isEnabled || AppUtils.isVip(activity) || interstitialAd == null || !interstitialAd.isLoaded()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The gap is compared in ms, so 30 s becomes 30000 ms. The 1000L keeps the product in
        // long. With lastShownTime still 0, the first ad is never held back by the gap.
        if (shownCount >= maxInterAdsShow || now - lastShownTime < gapBetweenInterAds * 1000L) {
            return;
        }
        // Counted before show(), so a show that fails still uses up one of maxInterAdsShow.
        shownCount++;
        lastShownTime = now;
        interstitialShown = true;
        interstitialAd.show();
    }
}
