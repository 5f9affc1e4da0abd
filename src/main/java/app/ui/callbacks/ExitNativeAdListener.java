/*
 * Renders a freshly loaded native ad into the exit screen, writing into state owned by
 * ExitActivity. It swaps the activity's current nativeAd, hides tempFrame and shows
 * adPlaceholderFrame. It then inflates the small native layout, fills in the headline, body, icon
 * and call-to-action, and places the finished view as the placeholder's only child.
 */
package app.ui.callbacks;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.syterex.secure.vpn.R;
import com.syterex.secure.vpn.secure.activity.ExitActivity;


public class ExitNativeAdListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    public final ExitActivity activity;

    public ExitNativeAdListener(ExitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
        Log.e("kkkkkkk", "BackActivity..onAdLoaded..... google small native banner.......");

        // The previous ad is destroyed before the field is overwritten, so each reload leaves only
        // one live ad on the activity.
        if (activity.nativeAd != null) {
            activity.nativeAd.destroy();
        }

        activity.nativeAd = ad;
        activity.tempFrame.setVisibility(View.GONE);

        activity.adPlaceholderFrame.setVisibility(View.VISIBLE);
        // Inflated with no parent; the view is attached only when it is added to the placeholder
        // at the end.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater()
                .inflate(R.layout.small_native_google_ads_layout, null);

        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        // A missing body sets the view to INVISIBLE, so it keeps its space, whereas a missing icon
        // below uses GONE and collapses.
        if (ad.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(ad.getBody());
        }
        // The icon comes from the ad's icon image
        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (ad.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());
        }
        // Registers the view with the ad only after every asset has been set.
        adView.setNativeAd(ad);

        // Clearing first means a reload replaces the earlier ad view instead of stacking a second
        // one.
        activity.adPlaceholderFrame.removeAllViews();
        activity.adPlaceholderFrame.addView(adView);
    }
}
