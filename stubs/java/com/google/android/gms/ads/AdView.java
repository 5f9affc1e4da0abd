// Stand-in for Google Mobile Ads' AdView: a banner container; loadAd() shows a plain "Test ad"
// banner and tells the listener on the main looper. No ad is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final AdSize size = adSize;
        // An unset size or unit ID gives onAdFailedToLoad here; the real AdView throws
        // IllegalStateException from loadAd instead.
        final boolean ready = size != null && !TextUtils.isEmpty(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener set by the time the answer comes is told, as with the real SDK.
                AdListener listener = adListener;
                if (!ready) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(new LoadAdError(1,
                                "The ad size and ad unit ID must be set before loadAd is called."));
                    }
                    return;
                }
                float density = getResources().getDisplayMetrics().density;
                TextView banner = new TextView(getContext());
                banner.setText("Test ad");
                banner.setGravity(Gravity.CENTER);
                removeAllViews();
                addView(banner, new LayoutParams(Math.round(size.getWidth() * density),
                        Math.round(size.getHeight() * density), Gravity.CENTER));
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
