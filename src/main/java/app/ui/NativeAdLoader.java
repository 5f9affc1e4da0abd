/*
 * Fills the status view's ad slot when a native ad finishes loading. The new ad replaces any
 * earlier one stored on the status view, which is destroyed, and the temporary layout is hidden in
 * favour of the placeholder. A freshly inflated ad view is then bound to the ad's headline, body,
 * icon and call to action and becomes the placeholder's only child.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.syterex.secure.vpn.R;
import com.syterex.secure.vpn.secure.view.VpnStatusView;


public class NativeAdLoader implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    public final VpnStatusView statusView;

    public NativeAdLoader(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
        Log.e("kkkkkkk","BaseServerFragment..onAdLoaded..... google small native banner.......");
        // Destroying the previous ad before the field is overwritten releases it, since no
        // reference to it remains here afterwards.
        if (statusView.nativeAd != null) {
            statusView.nativeAd.destroy();
        }
        statusView.nativeAd = nativeAd;
        // Swapping visibility makes the placeholder, not the temporary layout, occupy the slot.
        statusView.tempAdLayout.setVisibility(View.GONE);
        statusView.adPlaceholder.setVisibility(View.VISIBLE);
        // Inflated without a parent because it is attached to the placeholder only at the end.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) statusView.activity.getLayoutInflater().inflate(R.layout.small_native_google_ads_layout, null);
        // Registering the asset views tells the ad view which child shows which asset, which the
        // SDK relies on once setNativeAd is called below.
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing body uses INVISIBLE so its row keeps its space, unlike the icon, which
        // collapses with GONE.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        // A missing icon hides the icon view entirely.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else  {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // Called after every asset is filled, so the ad view is bound to a complete layout.
        adView.setNativeAd(nativeAd);
        // Clearing first keeps a single ad view in the placeholder across repeated loads.
        statusView.adPlaceholder.removeAllViews();
        statusView.adPlaceholder.addView(adView);
    }
}
