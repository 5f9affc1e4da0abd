/*
 * Runs a full-screen splash screen that starts background work and then hands off to MainActivity.
 * onCreate resets the shared ActivityHelper settings, logs an analytics event and requests the app
 * list into the static appList. If a network is up, it also fetches remote config, and it animates
 * the logo and posts startRunnable on delayHandler for six seconds later. openMainActivity is the
 * exit path: it removes that pending runnable before starting MainActivity and finishing. A pause
 * followed by a resume skips the wait and goes straight to openMainActivity.
 */
package com.syterex.secure.vpn.secure.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syterex.secure.vpn.R;
import com.syterex.secure.vpn.secure.MoreApp.Api;
import com.syterex.secure.vpn.secure.MoreApp.ApiClient;
import com.syterex.secure.vpn.secure.MoreApp.AppList;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import app.AdState;
import app.ActivityHelper;
import app.stats.SplashCountdown;
import app.ui.callbacks.SplashCheckRunnable;
import app.ui.callbacks.SplashConfigCallback;
import app.ui.callbacks.SplashScaleListener;
import app.ui.callbacks.SplashUiRunnable;
import app.ads.NetUtils;
import app.network.ConnectionInitializer;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener, SplashCountdown.SplashCallback {

    public FirebaseAnalytics mFirebaseAnalytics;
    public Handler delayHandler;
    public Runnable startRunnable;
    public static boolean ratingDialogShown = false;
    public static boolean remoteConfigFetched = false;
    public boolean wasPaused = false;
    /**
     * Static, so the list fetched here outlives this activity; it is replaced with an empty list
     * on every onCreate and filled later by the network callback.
     */
    public static ArrayList<AppList.DATum> appList;
    public FirebaseRemoteConfig remoteConfig;
    public Api apiService;

    public SplashCountdown timerHelper;

    @Override
    public void onBackPressed() {
        // Removing the pending startRunnable keeps it from firing after the user has backed out of
        // the splash.
        if (delayHandler != null && startRunnable != null) {
            delayHandler.removeCallbacks(startRunnable);
        }

        super.onBackPressed();

    }

    public FrameLayout splashContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragment_splash);

        // These static ActivityHelper settings are written on every splash launch, so values left
        // by an earlier run do not carry over.
        ActivityHelper.isEnabled = true;
        ActivityHelper.init(this);
        ActivityHelper.maxRetry = 4;
        ActivityHelper.minCount = 0;
        ActivityHelper.maxCount = 0;
        ActivityHelper.retryCount = 2;
        ActivityHelper.timeoutMs = 30000;
        ActivityHelper.flagOne=false;
        ActivityHelper.flagTwo=false;
        Log.e("event---","vpn_splashscreen_new");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("vpn_splashscreen_new", bundle);

        AdState.splashActive = true;

        // Create the API service
        apiService = ApiClient.getClient().create(Api.class);
        appList = new ArrayList<>();
        // The request is asynchronous, so appList stays empty until onResponse runs; a failed call
        // only logs and leaves the list empty.
        apiService.doGetAppList(getPackageName()).enqueue(new Callback<AppList>() {
            @Override
            public void onResponse(Call<AppList> call, Response<AppList> response) {
                if (response.body() != null) {
                    appList.addAll(response.body().getDATA());
                }
            }

            @Override
            public void onFailure(Call<AppList> call, Throwable t) {
                Log.e("i----", "more apps: " + t);
            }
        });

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no active network, which is why it is
        // null-checked before isConnected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();


        if (isConnected) {

            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(0)
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            // Fetch values from server + callback on splash UI
            remoteConfig.fetch().addOnCompleteListener(this, new SplashConfigCallback(this));
        }

        splashContainer = (FrameLayout) findViewById(R.id.splash_view);
        NetUtils.showView(splashContainer);
        initSplashState();

        // Returning true consumes every touch on the splash container, so touches never reach the
        // views under it.
        splashContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });


        // The GDPR acceptance flag is written as true on every launch, without any prompt shown
        // here.
        SharedPreferences.Editor editor = NetUtils.getPrefs(this, null).edit();
        editor.putBoolean("accept_gdpr", true);
        editor.apply();


        new Handler(Looper.getMainLooper()).postDelayed(new SplashUiRunnable(this), 50L);
        SplashCountdown timer = this.timerHelper;
        if (timer != null) {
            CountDownTimer countDownTimer = timer.timer;
            if (countDownTimer != null) {
                countDownTimer.cancel();
                timer.timer = null;
            }
        }


        ImageView imageView = findViewById(R.id.logo_image);
// Initialize a new ValueAnimator object
        ValueAnimator zoom = ValueAnimator.ofFloat(1f, 1.5f);
        zoom.setDuration(1000); // duration 1 second
        zoom.addUpdateListener(new SplashScaleListener(this, imageView));
        zoom.setRepeatCount(10);
        zoom.setRepeatMode(ValueAnimator.REVERSE);
        zoom.start();

        delayHandler = new Handler();
        // The assignment inside the call keeps a reference to the runnable, so onBackPressed,
        // openMainActivity and onResume can cancel it.
        delayHandler.postDelayed(startRunnable = new SplashCheckRunnable(this), 6000);

    }



    @Override
    public void onClick(View v) {


    }

    /**
     * Online, it starts ConnectionInitializer and records the first-launch version code. Offline,
     * it runs a countdown that reports back to this activity through the SplashCallback interface.
     */
    public void initSplashState() {
        if (NetUtils.isNetworkAvailable(this)) {
            //Initialize connection config
            new ConnectionInitializer(getApplicationContext(), false, true).start();

            String splashStart = NetUtils.getPrefs(this, null).getString("splash_start", "0");
            // The version code is saved only while splash_start still holds the default "0", so it
            // is written once. If the package lookup fails, "0" is stored again and the next
            // launch tries again.
            if (TextUtils.equals(splashStart, "0")) {
                String version = "0";
                try {
                    version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                SharedPreferences.Editor editor = NetUtils.getPrefs(this, null).edit();
                editor.putString("splash_start", version);
                editor.apply();
            }
        } else {
            // seconds and duration are each multiplied by 1000 below, giving CountDownTimer its
            // total time and tick interval in milliseconds.
            this.timerHelper = new SplashCountdown(3, 1);
            SplashCountdown timer = this.timerHelper;
            timer.callback = this;
            // Any earlier timer is cancelled before a new one is created, so two countdowns never
            // run on the same helper at once.
            CountDownTimer countDownTimer = timer.timer;
            if (countDownTimer != null) {
                countDownTimer.cancel();
                timer.timer = null;
            }
            timer.timer = timer.new SplashCountDownTimer(timer.seconds * 1000, timer.duration * 1000);
            timer.timer.start();
        }
    }

    /**
     * This is the single exit to MainActivity. Cancelling startRunnable first stops the delayed
     * check from firing on a finished activity, and finish() removes the splash from the back
     * stack.
     */
    public final void openMainActivity() {
        if (delayHandler != null && startRunnable != null) {
            delayHandler.removeCallbacks(startRunnable);
        }
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        AdState.splashActive = true;
        wasPaused = true;
        Log.d("i----","onpause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AdState.splashActive = true;
        // wasPaused is false on the first onResume after onCreate, so only a resume after a real
        // pause ends the splash early.
        if (wasPaused) {
            wasPaused = false;
            if (delayHandler != null && startRunnable != null) {
                delayHandler.removeCallbacks(startRunnable);
            }
            openMainActivity();
        }

    }



}
