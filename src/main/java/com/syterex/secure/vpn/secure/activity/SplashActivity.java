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

import c.b.c.h_2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syterex.secure.vpn.R;
import com.syterex.secure.vpn.secure.MoreApp.Api;
import com.syterex.secure.vpn.secure.MoreApp.ApiClient;
import com.syterex.secure.vpn.secure.MoreApp.AppList;

import d.c.d.c_2;
import d.c.d.s.d_2;
import d.c.d.s.i_2;
import d.c.d.s.l;
import d.c.d.s.n.g_2;
import d.c.d.s.n.k_2;
import app.AppState;
import app.ActivityHelper;
import app.stats.TimerHelper;
import app.ui.callbacks.SplashCheckRunnable;
import app.ui.callbacks.SplashConfigCallback;
import app.ui.callbacks.SplashScaleListener;
import app.ui.callbacks.SplashUiRunnable;
import app.ads.NetUtils;
import app.network.ConnectionInitializer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import k.u;
import k.y;
import k.z;

public class SplashActivity extends h_2 implements View.OnClickListener, TimerHelper.TimerListener {

    public FirebaseAnalytics mFirebaseAnalytics;
    public Handler delayHandler;
    public Runnable startRunnable;
    public static boolean flagStartedMain = false;
    public static boolean flagInitialized = false;
    public static boolean wasPaused = false;
    public static ArrayList<AppList.DATum> appList;
    public d_2 remoteConfig;
    public Api apiService;

    public TimerHelper timerHelper;

    @Override
    public void onBackPressed() {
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

        AppState.splashActive = true;

        // Create the API service proxy
        z client = ApiClient.getClient();
        if (!Api.class.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        }
        if (Api.class.getInterfaces().length > 0) {
            throw new IllegalArgumentException("API interfaces must not extend other interfaces.");
        }
        if (client.g) {
            u platform = u.a;
            for (Method method : Api.class.getDeclaredMethods()) {
                if (!platform.f(method)) {
                    client.b(method);
                }
            }
        }
        apiService = (Api) Proxy.newProxyInstance(Api.class.getClassLoader(), new Class[]{Api.class}, new y(client, Api.class));
        appList = new ArrayList<>();

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();


        if (isConnected) {

            c_2 firebaseApp = c_2.b();
            firebaseApp.a();
            remoteConfig = firebaseApp.d_5.a(l.class).c();

            i_2.b_2 settingsBuilder = new i_2.b_2();
            settingsBuilder.a = 0L;
            i_2 firebaseRemoteConfigSettings = new i_2(settingsBuilder, null);
            d.c.b.b.c.a.d(remoteConfig.b, new d.c.d.s.c_2(remoteConfig, firebaseRemoteConfigSettings));

            // Fetch values from server + callback on splash UI
            k_2 fetchHandler = remoteConfig.f;
            long minimumFetchIntervalInSeconds = fetchHandler.g.a.getLong("minimum_fetch_interval_in_seconds", k_2.i);
            // In developer mode the interval is 0 so each fetch goes to the server.
            if (fetchHandler.g.a.getBoolean("is_developer_mode_enabled", false)) {
                minimumFetchIntervalInSeconds = 0;
            }
            fetchHandler.e.b().g(fetchHandler.c, new g_2(fetchHandler, minimumFetchIntervalInSeconds)).n(d.c.d.s.b_2.a_4).b(this, new SplashConfigCallback(this));
        }


        splashContainer = (FrameLayout) findViewById(R.id.splash_view);
        NetUtils.showView(splashContainer);
        initSplashState();

        splashContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });


        SharedPreferences.Editor editor = NetUtils.getPrefs(this, null).edit();
        editor.putBoolean("accept_gdpr", true);
        editor.apply();


        new Handler(Looper.getMainLooper()).postDelayed(new SplashUiRunnable(this), 50L);
        TimerHelper timer = this.timerHelper;
        if (timer != null) {
            CountDownTimer countDownTimer = timer.countDownTimer;
            if (countDownTimer != null) {
                countDownTimer.cancel();
                timer.countDownTimer = null;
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
        delayHandler.postDelayed(startRunnable = new SplashCheckRunnable(this), 6000);

    }



    @Override
    public void onClick(View v) {


    }

    public void initSplashState() {
        if (NetUtils.isNetworkAvailable(this)) {
            //Initialize connection config
            new ConnectionInitializer(getApplicationContext(), false, true).start();

            String splashStart = NetUtils.getPrefs(this, null).getString("splash_start", "0");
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
            this.timerHelper = new TimerHelper(3, 1);
            TimerHelper timer = this.timerHelper;
            timer.listener = this;
            CountDownTimer countDownTimer = timer.countDownTimer;
            if (countDownTimer != null) {
                countDownTimer.cancel();
                timer.countDownTimer = null;
            }
            timer.countDownTimer = timer.new Countdown(timer.totalSeconds * 1000, timer.intervalSeconds * 1000);
            timer.countDownTimer.start();
        }
    }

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
        AppState.splashActive = true;
        wasPaused = true;
        Log.d("i----","onpause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.splashActive = true;
        if (wasPaused) {
            wasPaused = false;
            if (delayHandler != null && startRunnable != null) {
                delayHandler.removeCallbacks(startRunnable);
            }
            openMainActivity();
        }

    }



}
