/*
 * Copies fetched remote config values into app-wide static settings once the splash screen's fetch
 * completes. On success it activates the values and marks the fetch as done. It then copies each
 * non-empty key into AdUnitIds (ad unit paths) or ActivityHelper (interstitial limit, gap,
 * countdown and first-time flag), and it may show an interstitial at once. A failed task changes
 * nothing, so every static keeps its earlier value.
 */
package app.ui.callbacks;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.ActivityHelper;
import app.ads.AdUnitIds;
import com.syterex.secure.vpn.secure.activity.SplashActivity;

public class SplashConfigCallback implements OnCompleteListener<Void> {

    public final SplashActivity activity;

    public SplashConfigCallback(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            // The fetched values become the active ones
            activity.remoteConfig.activate();
            // This is set only after a successful fetch, even if the fetched values were already
            // active.
            SplashActivity.remoteConfigFetched = true;

            // Appending "" turns a null into the text "null", and matches("") is true only for the
            // empty string. So a blank key leaves the built-in ad unit path in place.
            if (!(activity.remoteConfig.getString("google_native") + "").matches("")) {
                AdUnitIds.nativeAd0Path = activity.remoteConfig.getString("google_native") + "";
            }

            if (!(activity.remoteConfig.getString("GOOGLE_SMALL_NATIVE_BANNER") + "").matches("")) {
                AdUnitIds.nativeAd1Path = activity.remoteConfig.getString("GOOGLE_SMALL_NATIVE_BANNER") + "";
            }

            if (!(activity.remoteConfig.getString("GOOGLE_APP_INTER") + "").matches("")) {
                AdUnitIds.interstitialAdPath = activity.remoteConfig.getString("GOOGLE_APP_INTER") + "";
            }

            if (!(activity.remoteConfig.getString("AppOpen_Ad") + "").matches("")) {
                AdUnitIds.appOpenAdPath = activity.remoteConfig.getString("AppOpen_Ad") + "";
            }

            if (!(activity.remoteConfig.getString("GOOGLE_BANNER") + "").matches("")) {
                AdUnitIds.bannerAdPath = activity.remoteConfig.getString("GOOGLE_BANNER") + "";
            }

            // Numeric keys go through Integer.parseInt. A value of "3" sets maxInterAdsShow to 3,
            // while non-numeric text throws NumberFormatException out of this callback and skips
            // every later assignment.
            if (!(activity.remoteConfig.getString("ginter_max_inter_ads_show") + "").matches("")) {
                ActivityHelper.maxInterAdsShow = Integer.parseInt(activity.remoteConfig.getString("ginter_max_inter_ads_show") + "");
            }

            if (!(activity.remoteConfig.getString("ginter_gapbetweentwointer") + "").matches("")) {
                ActivityHelper.gapBetweenInterAds = Integer.parseInt(activity.remoteConfig.getString("ginter_gapbetweentwointer") + "");
            }

            if (!(activity.remoteConfig.getString("ginter_CountDownTimer") + "").matches("")) {
                ActivityHelper.interCountDownTimer = Integer.parseInt(activity.remoteConfig.getString("ginter_CountDownTimer") + "");
            }

            // parseBoolean gives true only for "true" in any letter case; "yes" or "1" set the
            // flag to false.
            if (!(activity.remoteConfig.getString("firsttime") + "").matches("")) {
                ActivityHelper.firstTimeFlag = Boolean.parseBoolean(activity.remoteConfig.getString("firsttime") + "");
            }

            // Unlike the keys above, this one is stored even when blank. Only the exact text "yes"
            // triggers an interstitial, since matches requires the whole string to fit.
            AdUnitIds.adsFlag = activity.remoteConfig.getString("firebase_inter_v4") + "";
            if (AdUnitIds.adsFlag.matches("yes")) {
                ActivityHelper.showInterstitial(activity);
            }

            // Logs the resulting settings, including values that blank keys left unchanged.
            Log.e("i----", "firebase_inter---" + AdUnitIds.adsFlag);
            Log.e("i----", "GOOGLE_BANNER---" + AdUnitIds.bannerAdPath);
            Log.e("i----", "GOOGLE_NATIVE---" + AdUnitIds.nativeAd0Path);
            Log.e("i----", "GOOGLE_APP_INTER---new--" + AdUnitIds.interstitialAdPath);
            Log.e("i----", "GOOGLE_SMALL_NATIVE_BANNER---" + AdUnitIds.nativeAd1Path);
            Log.e("i----", "AppOpen_Ad---" + AdUnitIds.appOpenAdPath);
            Log.e("i----", "ginter_max_inter_ads_show---" + ActivityHelper.maxInterAdsShow);
            Log.e("i----", "ginter_gapbetweentwointer---" + ActivityHelper.gapBetweenInterAds);
            Log.e("i----", "ginter_CountDownTimer---" + ActivityHelper.interCountDownTimer);
            Log.e("i----", "firsttime---" + ActivityHelper.firstTimeFlag);
        }
    }
}
