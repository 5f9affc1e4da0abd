/*
 * On each loaded native ad it destroys the activity's previous ad, swaps the placeholder layout
 * for the ad layout, inflates a small ad view, binds headline, body, call to action and icon to
 * it, and makes it the only child of adLayout.
 */
package app.ui.callbacks;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.syterex.secure.vpn.R;
import com.syterex.secure.vpn.secure.activity.ProxyAppListActivity;

/**
 * Shows a loaded native ad in the per-app screen, replacing any earlier ad.
 */
public class NativeAdListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    public final ProxyAppListActivity activity;

    public NativeAdListener(ProxyAppListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
        Log.e("kkkkkkk", "ProxyAppListActivity..onAdLoaded..... google small native banner.......");
        // The earlier ad is destroyed before its reference is overwritten, so it is not left
        // unreleased.
        if (activity.nativeAd != null) {
            activity.nativeAd.destroy();
        }
        activity.nativeAd = ad;
        activity.tempLayout.setVisibility(View.GONE);
        activity.adLayout.setVisibility(View.VISIBLE);
        UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater()
                .inflate(R.layout.small_native_google_ads_layout, null);
        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        TextView callToAction = adView.findViewById(R.id.ad_call_to_action);
        ImageView icon = adView.findViewById(R.id.ad_app_icon);
        // The asset views are registered with the ad view before setNativeAd, so the SDK knows
        // which views show which asset.
        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setIconView(icon);
        headline.setText(ad.getHeadline());
        body.setText(ad.getBody());
        callToAction.setText(ad.getCallToAction());
        // The icon is optional; without one the image view is hidden.
        if (ad.getIcon() == null) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageDrawable(ad.getIcon().getDrawable());
        }
        adView.setNativeAd(ad);
        // Clearing first keeps only the newest ad view in the layout.
        activity.adLayout.removeAllViews();
        activity.adLayout.addView(adView);
    }
}
