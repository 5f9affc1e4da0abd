/*
 * Shows a summary screen after the VPN disconnects. The country code, IP address, connection time
 * and flag drawable come from intent extras. The download and upload totals are read from
 * MainActivity's static byte counters. On creation it may offer the rating dialog, shows an
 * interstitial through ActivityHelper, logs an analytics event and loads a large banner into
 * ll_banner; pressing back shows an interstitial again.
 */
package com.syterex.secure.vpn.secure.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syterex.secure.vpn.R;

import app.stats.AppInfoHelper;
import app.ui.callbacks.DisconnectAdListener;
import app.ui.rate.RateAppDialog;
import app.ads.AdUnitIds;
import app.ActivityHelper;

import java.util.Locale;
import java.util.Random;

public class DisconnectDetailActivity extends AppCompatActivity {
    public TextView countryNameView;
    public ImageView countryImage;
    public TextView ipAddressView;
    public TextView connectTimeView;
    public LinearLayout bannerContainer;
    public TextView downloadView;
    public TextView uploadView;
    public FirebaseAnalytics analytics;
    public LinearLayout dataLayout;
    public Toolbar toolbar;

    @Override
    public void onBackPressed() {
        ActivityHelper.showInterstitial(DisconnectDetailActivity.this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_disconnect_detail);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Light status bar with dark icons
            View decorView = getWindow().getDecorView();
            // The light status bar flag needs API 23, hence the version check; with it the white
            // bar gets dark icons.
            int uiOptions = decorView.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().setStatusBarColor(Color.WHITE);
        }


        // (1 - 0) + 1 is 2, so nextInt yields 0 or 1 and about half of the openings pass; the
        // second test passes while the firsttime preference is absent or holds any value other
        // than 1.
        if (new Random().nextInt((1 - 0) + 1) + 0 == 1 && PreferenceManager.getDefaultSharedPreferences(this).getInt("firsttime", 0) != 1) {

            Log.e("kkkkkkkkkkkkk", "...................SplashScreenActivity.rating_popup........"+SplashActivity.ratingDialogShown);
            if (!SplashActivity.ratingDialogShown) {

                // The shared flag is set before showing, so later openings skip the dialog while
                // it stays true.
                SplashActivity.ratingDialogShown=true;

                RateAppDialog rateAppDialog = new RateAppDialog(DisconnectDetailActivity.this);

                rateAppDialog.show();
            }
        }

        Intent intent = getIntent();
        String countryName = intent.getStringExtra("countryname");
        String ipaddress = intent.getStringExtra("ipaddress");
        String con_time = intent.getStringExtra("con_time");
        int drawable = intent.getIntExtra("drawable", 0);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        dataLayout = findViewById(R.id.data_dow_upload);
        downloadView = findViewById(R.id.dataDL);
        uploadView = findViewById(R.id.dataUL);


        countryImage = (ImageView) findViewById(R.id.dis_con_image);

        countryNameView = (TextView) findViewById(R.id.dis_con_name);

        ipAddressView = (TextView) findViewById(R.id.dis_con_ip);

        connectTimeView = (TextView) findViewById(R.id.disconnecttime);

        // The download and upload row is hidden when speed notifications are off.
        if (!AppInfoHelper.isSpeedNotifyEnabled(DisconnectDetailActivity.this)) {

            dataLayout .setVisibility(View.GONE);
        }

        if (countryName != null) {
            // The extra is used as a region code, e.g. "DE" gives "Germany" in an English locale;
            // when it is null the view keeps its layout text.
            countryNameView.setText(new Locale("", countryName).getDisplayCountry());
        }

        ipAddressView.setText(ipaddress);

        connectTimeView.setText(con_time);

        countryImage.setImageResource(drawable);

        // Formatter turns the raw byte counts into readable sizes with units, prefixed by the
        // label strings.
        downloadView.setText(getString(R.string.label_down) + Formatter.formatFileSize(this, MainActivity.downloadedBytes));
        uploadView.setText(getString(R.string.label_up) + Formatter.formatFileSize(this, MainActivity.uploadedBytes));

        ActivityHelper.showInterstitial(DisconnectDetailActivity.this);

        Log.e("event---", "vpn_discontect_screen");
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        // An empty bundle logs the event with no parameters.
        analytics.logEvent("vpn_discontect_screen", params);


        // Lookup the banner container from inflated layout view.
        bannerContainer = findViewById(R.id.ll_banner);

        // Built in code; the ad unit and the LARGE_BANNER size are both set before loadAd, which
        // the AdView needs.
        com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);

        adView.setAdUnitId(AdUnitIds.bannerAdPath);
        bannerContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdSize(AdSize.LARGE_BANNER);
        // Make a request to load the ad.
        adView.loadAd(adRequest);
        adView.setAdListener(new DisconnectAdListener(this));

    }

}
