/*
 * Shows two server lists in a ViewPager, one plain and one flagged vip. The vip list comes first
 * when the user was VIP at onCreate; onPageSelected and ServerPagerAdapter.getItem use the same
 * order, and currentFragment tracks the visible list for the swipe layout. Pulling down or tapping
 * the right toolbar icon starts a ConnectionInitializer. A later broadcast with operation 105 that
 * asks for a UI update pushes vpnManager.serverConfig into both lists. Picking a server stores it
 * on VpnManager, finishes the activity and broadcasts operation 107.
 */
package com.syterex.secure.vpn.secure.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syterex.secure.vpn.R;
import com.syterex.secure.vpn.secure.view.CustomSwipeRefreshLayout;
import com.syterex.secure.vpn.secure.view.CustomToolbar;

import app.ActivityHelper;
import app.config.ServerConfig;
import app.vpn.model.ServerItem;
import app.stats.AppUtils;
import app.ads.NetUtils;
import app.server.list.FreeServerListFragment;
import app.server.list.ServerListFragment;
import app.network.ConnectionInitializer;
import app.ui.callbacks.ServerRefreshRunnable;
import app.ui.toolbar.BaseActivity;
import app.ui.toolbar.ToolbarActionHandler;
import app.vpn.VpnManager;

public class ServerActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    public VpnManager vpnManager;
    public CustomToolbar toolbar;
    public ImageView rightIcon;

    public CustomSwipeRefreshLayout swipeLayout;
    public OperationReceiver receiver;

    public ViewPager viewPager;
    public ServerListFragment currentFragment;
    public ServerListFragment serverFragment;
    public ServerListFragment vpnFragment;
    /**
     * VIP state captured in onCreate. It fixes the page order, and onResume compares against it.
     */
    public boolean vipOnStart = false;
    public FirebaseAnalytics analytics;

    /**
     * Only operation 105 with need_to_update_ui set to true does anything; other actions and
     * operations are ignored.
     */
    public class OperationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (destroyed) return;
            if (TextUtils.equals(intent.getAction(), "secure_handler_operation_on_mainactivity")) {
                int op = intent.getIntExtra("operation", -1);
                if (op == 105) {
                    boolean needUpdateUi = intent.getBooleanExtra("need_to_update_ui", false);
                    if (needUpdateUi) {
                        // Waits 500 ms before reading serverConfig, then checks destroyed again
                        // because the activity may have closed in the meantime.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (destroyed) return;
                                try {
                                    ServerConfig config = vpnManager.serverConfig;
                                    vpnFragment.updateServers(config);
                                    serverFragment.updateServers(config);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                // Only a refresh that is still running hands off to
                                // ServerRefreshRunnable, posted 100 ms later.
                                if (swipeLayout.isRefreshing()) {
                                    handler.postDelayed(new ServerRefreshRunnable(ServerActivity.this), 100);
                                }
                            }
                        }, 500);
                    }
                }
            }
        }
    }

    @Override
    public boolean isSubPage() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.menu_main_services));
        toolbar.setIconLeft(R.drawable.ic_back_black);
        toolbar.setOnTabClicklistener(new ToolbarActionHandler(this));
        vpnManager = VpnManager.instance;
        vipOnStart = AppUtils.isVip(context);
        Intent intent = getIntent();
        if (intent != null) {
            getIntent().getBooleanExtra("purchase", false);
        }
        rightIcon = findViewById(R.id.tb_right_icon);
        swipeLayout = findViewById(R.id.service_refresh_layout);
        swipeLayout.setOnRefreshListener(this);
        serverFragment = new FreeServerListFragment();
        vpnFragment = new FreeServerListFragment();
        // Both pages are FreeServerListFragment instances; this flag is the only thing that tells
        // them apart.
        vpnFragment.vip = true;
        viewPager = findViewById(R.id.service_viewpager);
        viewPager.setAdapter(new ServerPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // During a refresh the swipe layout is left alone. Otherwise it is disabled while
                // the pager is dragged sideways and enabled again on idle or settling.
                if (swipeLayout.isRefreshing()) return;
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (swipeLayout.isEnabled()) {
                        swipeLayout.setEnabled(false);
                    }
                } else {
                    if (!swipeLayout.isEnabled()) {
                        swipeLayout.setEnabled(true);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Must match getItem's order; otherwise the swipe layout would follow the list on
                // the hidden page.
                if (vipOnStart) {
                    currentFragment = position == 0 ? vpnFragment : serverFragment;
                } else {
                    currentFragment = position == 0 ? serverFragment : vpnFragment;
                }
                swipeLayout.setScrollableChildView(currentFragment.serverList);
            }
        });
        viewPager.setCurrentItem(0);
        // Set directly because setCurrentItem on the page that is already current does not call
        // onPageSelected.
        currentFragment = vipOnStart ? vpnFragment : serverFragment;

        View[] views = new View[]{rightIcon};
        for (View v : views) {
            v.setOnClickListener(this);
        }

        IntentFilter filter = new IntentFilter("secure_handler_operation_on_mainactivity");
        receiver = new OperationReceiver();
        // Registered in onCreate and unregistered in onDestroy, so broadcasts arrive even while
        // paused; destroyed guards late delivery. Not exported, where the platform can say so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        ActivityHelper.showInterstitial(this);
        Log.e("event---","vpn_select_county_screen");
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        analytics.logEvent("vpn_select_county_screen", bundle);
    }

    @Override
    public void onDestroy() {
        // receiver is null only if onCreate stopped before registering it.
        if (receiver != null) unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.showInterstitial(this);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If VIP state changed since onCreate, both lists reload from the current config, but the
        // page order set in onCreate stays. Any exception is swallowed.
        if (vipOnStart != AppUtils.isVip(context)) {
            try {
                ServerConfig config = vpnManager.serverConfig;
                vpnFragment.updateServers(config);
                serverFragment.updateServers(config);
            } catch (Exception e) {}
        }
    }

    @Override
    public void onRefresh() {
        // Without a network, the refresh ends early with a toast, and a running spinner is handed
        // to ServerRefreshRunnable after 100 ms.
        if (!NetUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.tip_no_network_desc, Toast.LENGTH_SHORT).show();
            if (swipeLayout.isRefreshing()) {
                handler.postDelayed(new ServerRefreshRunnable(this), 100);
            }
            return;
        }

        // A new ConnectionInitializer starts only when none is running. If one is already running,
        // only uiNeedsUpdate is set.
        if (!ConnectionInitializer.running) {
            // With autoSwitch on, pendingCount goes up by one before each new initializer starts.
            if (vpnManager.autoSwitch) ++vpnManager.pendingCount;
            new ConnectionInitializer(context, true).start();
        } else {
            ConnectionInitializer.uiNeedsUpdate = true;
        }
    }

    @Override
    public void onPageShown() {
        // Points the swipe layout at the current list each time the page is shown again.
        swipeLayout.setScrollableChildView(currentFragment.serverList);
    }


    /**
     * Order of steps: store the chosen server, queue NotifyServerChanged on the manager's handler,
     * finish, then broadcast operation 107.
     */
    public void onServerSelected(ServerItem item) {
        vpnManager.currentServer = item;
        vpnManager.handler.post(vpnManager.new NotifyServerChanged());
        finish();
        AppUtils.sendOperationBroadcast(context, 107);
    }

    @Override
    public void onClick(View view) {
        if (rightIcon == view) {
            // A tap has no pull gesture, so the spinner is switched on here before the same
            // refresh path runs.
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);
            }
            onRefresh();
        }
    }

    /**
     * Serves the two fixed fragments; vipOnStart decides which one sits at position 0.
     */
    public class ServerPagerAdapter extends FragmentPagerAdapter {
        public ServerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * The order onPageSelected reads: VIP users get the VIP list first.
         */
        @Override
        public Fragment getItem(int position) {
            if (vipOnStart) {
                return position == 0 ? vpnFragment : serverFragment;
            }
            return position == 0 ? serverFragment : vpnFragment;
        }
    }
}
