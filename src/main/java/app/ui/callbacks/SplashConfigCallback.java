package app.ui.callbacks;

import android.util.Log;

import app.vpn.client.core.common.ActivityHelper;
import app.ads.AdUnitIds;
import com.syterex.secure.vpn.secure.activity.SplashActivity;

public class SplashConfigCallback implements d.c.b.b.j.d_2<Void> {

    public final SplashActivity activity;

    public SplashConfigCallback(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(d.c.b.b.j.i_2<Void> task) {
        // Nothing happens unless the fetch succeeded, so on failure every static ad setting keeps
        // its earlier value.
        if (task.m()) {
            d.c.d.s.d_2 remoteConfig = activity.remoteConfig;

            // Activate the fetched config when it differs from the active one
            d.c.d.s.n.f_2 fetched = remoteConfig.c.c();
            if (fetched != null) {
                d.c.d.s.n.f_2 activated = remoteConfig.d.c();
                // Activation is skipped when nothing is active yet compared with what was fetched
                // and the two are equal. The cache is updated under its lock, and then the write
                // is started.
                if (activated == null || !fetched.c.equals(activated.c)) {
                    d.c.d.s.n.e_2 activatedCache = remoteConfig.d;
                    synchronized (activatedCache) {
                        activatedCache.c = d.c.b.b.c.a.t(fetched);
                    }
                    activatedCache.e(fetched, false).d(remoteConfig.b, new d.c.d.s.a(remoteConfig));
                }
            }

            // This is set only after a successful fetch, and it is set even if the fetched config
            // was already active.
            SplashActivity.flagInitialized = true;

            // Each value overwrites its default only when it is not empty, so a key that is
            // missing keeps the value already there.
            if (!(activity.remoteConfig.a("google_native") + "").matches("")) {
                AdUnitIds.nativeAd0Path = activity.remoteConfig.a("google_native") + "";
            }

            if (!(activity.remoteConfig.a("GOOGLE_SMALL_NATIVE_BANNER") + "").matches("")) {
                AdUnitIds.nativeAd1Path = activity.remoteConfig.a("GOOGLE_SMALL_NATIVE_BANNER") + "";
            }

            if (!(activity.remoteConfig.a("GOOGLE_APP_INTER") + "").matches("")) {
                AdUnitIds.interstitialAdPath = activity.remoteConfig.a("GOOGLE_APP_INTER") + "";
            }

            if (!(activity.remoteConfig.a("AppOpen_Ad") + "").matches("")) {
                AdUnitIds.appOpenAdPath = activity.remoteConfig.a("AppOpen_Ad") + "";
            }

            if (!(activity.remoteConfig.a("GOOGLE_BANNER") + "").matches("")) {
                AdUnitIds.bannerAdPath = activity.remoteConfig.a("GOOGLE_BANNER") + "";
            }

            if (!(activity.remoteConfig.a("ginter_max_inter_ads_show") + "").matches("")) {
                // parseInt throws NumberFormatException on a value that is not a number, and that
                // stops all the settings after this one.
                ActivityHelper.maxInterAdsShow = Integer.parseInt(activity.remoteConfig.a("ginter_max_inter_ads_show") + "");
            }

            if (!(activity.remoteConfig.a("ginter_gapbetweentwointer") + "").matches("")) {
                ActivityHelper.gapBetweenInterAds = Integer.parseInt(activity.remoteConfig.a("ginter_gapbetweentwointer") + "");
            }

            if (!(activity.remoteConfig.a("ginter_CountDownTimer") + "").matches("")) {
                ActivityHelper.interCountDownTimer = Integer.parseInt(activity.remoteConfig.a("ginter_CountDownTimer") + "");
            }

            if (!(activity.remoteConfig.a("firsttime") + "").matches("")) {
                // parseBoolean gives false for any text except "true", whatever its case.
                ActivityHelper.firstTimeFlag = Boolean.parseBoolean(activity.remoteConfig.a("firsttime") + "");
            }

            // This one is assigned even when it is empty. The interstitial is shown only when the
            // value is exactly "yes".
            AdUnitIds.adsFlag = activity.remoteConfig.a("firebase_inter_v4") + "";
            if (AdUnitIds.adsFlag.matches("yes")) {
                ActivityHelper.showInterstitial(activity);
            }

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
