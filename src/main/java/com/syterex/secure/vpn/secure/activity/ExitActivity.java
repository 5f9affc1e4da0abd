/*
 * Exit confirmation screen. Yes sets AdState.isExiting and finishes this activity and those below
 * it in the task, no closes only this screen, rate us opens the store page, and back does nothing.
 * When a network is connected it initializes the Mobile Ads SDK and loads a native ad whose
 * results go to the listeners in app.ui.callbacks. It also lists the shuffled app list from
 * SplashActivity in a three-column grid, shows an interstitial and logs an analytics event.
 */
package com.syterex.secure.vpn.secure.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syterex.secure.vpn.R;

import app.AdState;
import app.ActivityHelper;
import app.ads.AdUnitIds;
import app.ui.adapter.MoreAppAdapter;
import app.ui.callbacks.ExitAdListener;
import app.ui.callbacks.ExitInitListener;
import app.ui.callbacks.ExitNativeAdListener;

import java.util.Collections;

public class ExitActivity extends AppCompatActivity implements View.OnClickListener {
    public TextView yesView;
    public TextView noView;
    public TextView rateUsView;
    public FrameLayout adPlaceholderFrame;
    public FrameLayout bottomFrame;
    public FrameLayout tempFrame;
    public FirebaseAnalytics analytics;
    public RecyclerView appRecyclerView;
    public UnifiedNativeAd nativeAd;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.yes) {

            // Set before closing so AppOpenManager.onPause turns on skipAppOpenAd and the next
            // foreground start shows no app-open ad.
            AdState.isExiting=true;
            finishAffinity();

        } else if (view.getId() == R.id.no) {
            finish();
        } else if (view.getId() == R.id.rateus) {
            String appPackageName = getPackageName();
            try {
                // The market scheme needs a store app; when none can handle it, the
                // ActivityNotFoundException path opens the web store page instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.back_activity);
        bottomFrame = findViewById(R.id.photo_linear_bottom);
        adPlaceholderFrame = findViewById(R.id.photo_fl_adplaceholder);
        tempFrame = findViewById(R.id.photo_lytTemp);
        final NativeAdLayout nativeAdLayout = (NativeAdLayout) findViewById(R.id.photo_native_ad_container);

        // getActiveNetworkInfo is null with no network; when offline, the empty branch loads no
        // ad.
        if (!(((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null && ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().isConnected())) {


        } else {


            MobileAds.initialize(this, new ExitInitListener(ExitActivity.this));

            AdLoader.Builder builder = new AdLoader.Builder(ExitActivity.this, AdUnitIds.nativeAd1Path);

            builder.forUnifiedNativeAd(new ExitNativeAdListener(ExitActivity.this));
            // Loaded native ads go to ExitNativeAdListener, and ad events such as load failures go
            // to ExitAdListener.
            AdLoader adLoader = builder.withAdListener(new ExitAdListener(ExitActivity.this)).build();
            adLoader.loadAd(new AdRequest.Builder().build());

        }


        yesView = (TextView) findViewById(R.id.yes);
        noView = (TextView) findViewById(R.id.no);
        rateUsView = (TextView) findViewById(R.id.rateus);


        yesView.setOnClickListener(this);
        noView.setOnClickListener(this);
        rateUsView.setOnClickListener(this);


        appRecyclerView = (RecyclerView) findViewById(R.id.recyclerviewApp);

        // A null or empty list leaves the grid without an adapter.
        if (SplashActivity.appList == null || SplashActivity.appList.isEmpty()) {

        } else {
            // Shuffles the shared static list in place, so its order changes for every reader, not
            // only this grid.
            Collections.shuffle(SplashActivity.appList);
            appRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
            appRecyclerView.setAdapter(new MoreAppAdapter(this, SplashActivity.appList));
        }

        ActivityHelper.showInterstitial(ExitActivity.this);

        Log.e("event---", "vpn_exit_screen");

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        analytics.logEvent("vpn_exit_screen", params);
    }
}
