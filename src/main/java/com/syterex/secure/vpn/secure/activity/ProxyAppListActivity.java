/*
 * Lets the user choose which installed apps go through the VPN, and stores the excluded package
 * names as a string set in preferences. The app list comes from the shared StatConfig cache. When
 * that cache is empty, AppListLoader builds the list on a background task and sorts it by name.
 * refreshList then copies the list into the adapter and gives the adapter the disabledPackages
 * set, so switch taps edit that set directly. On back, the set is compared with the copy loaded
 * from preferences, and a restart prompt appears only if it changed while the VPN is connected or
 * connecting.
 */
package com.syterex.secure.vpn.secure.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.signallab.lib.SignalService;
import com.syterex.secure.vpn.R;
import com.syterex.secure.vpn.secure.view.CustomToolbar;

import app.common.support.view.dialog.helper.DialogUtils;
import app.ActivityHelper;
import app.ui.adapter.AppListAdapter;
import app.ui.dialog.SignalDialog;
import app.model.AppInfo;
import app.base.StatConfig;
import app.ads.AdUnitIds;
import app.util.AsyncProxyTask;
import app.ads.NetUtils;
import app.ui.callbacks.NativeAdListener;
import app.ui.callbacks.ProxyAppAdListener;
import app.ui.callbacks.ProxyInitListener;
import app.ui.toolbar.BaseActivity;
import app.ui.toolbar.ToolbarActionHandler;
import app.vpn.VpnManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ProxyAppListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    public CustomToolbar toolbar;
    /**
     * Package names excluded from the VPN. After refreshList it is the same object as
     * adapter.excludedPackages, so edits made through the adapter land here, and this set is what
     * saveDisabledApps writes.
     */
    public Set<String> disabledPackages;
    /**
     * Copy of the preference value as last loaded. Only onBackPressed reads it, to tell whether
     * the user changed anything.
     */
    public Set<String> savedDisabledPackages;
    public AppListAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Holds the list object from StatConfig.cachedApps, not a copy. loadApps refills it in place,
     * so the cache also sees new results.
     */
    public List<AppInfo> apps;
    public ListView listView;
    public Dialog tipDialog;
    public TextView headerTitle;
    public LinearLayout selectAllLayout;
    public ImageView selectAllSwitch;
    public FirebaseAnalytics analytics;
    /**
     * True when no app is excluded. The select-all click flips it and then acts on the new value.
     */
    public boolean allSelected = false;
    /**
     * Kept so that loadApps can refuse to start a second load while this task's loading flag is
     * set.
     */
    public AppListLoader loadTask;
    public FrameLayout bottomLayout;
    public FrameLayout adLayout;
    public FrameLayout tempLayout;
    public UnifiedNativeAd nativeAd;


    /**
     * Orders apps by name, ignoring case, one char at a time; when one name is a prefix of the
     * other, the shorter comes first. For example, apple vs Banana: 'a' and 'B' differ,
     * upper-cased they are 'A' and 'B', lower-cased 'a' and 'b', so it returns 'a' - 'b' = -1 and
     * apple sorts first.
     */
    public class AppNameComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo app1, AppInfo app2) {
            String lhs = app1.name;
            String rhs = app2.name;
            int lSize = lhs.length();
            int rSize = rhs.length();
            int len = Math.min(lSize, rSize);
            for (int i = 0; i < len; ++i) {
                if (lhs.charAt(i) != rhs.charAt(i)) {
                    char l = Character.toUpperCase(lhs.charAt(i));
                    char r = Character.toUpperCase(rhs.charAt(i));
                    // Both the upper-case and lower-case forms are compared because some
                    // characters match under only one of the two mappings.
                    if (l != r) {
                        l = Character.toLowerCase(l);
                        r = Character.toLowerCase(r);
                        if (l != r) {
                            return l - r;
                        }
                    }
                }
            }
            // The names agree up to the shorter length, so length decides: ab vs abc gives 2 - 3 =
            // -1, and equal names give 0.
            return lSize - rSize;
        }
    }

    /**
     * Runs off the main thread. Any exception yields an empty list instead of failing the task, so
     * the screen then shows no apps.
     */
    public class AppListLoader extends AsyncProxyTask {
        @Override
        public Object doInBackground() {
            try {
                List<AppInfo> result = NetUtils.getInternetApps(ProxyAppListActivity.this.context);
                if (result.size() > 0) {
                    Collections.sort(result, new AppNameComparator());
                }
                return result;
            } catch (Exception e) {
            }
            return new ArrayList<>();
        }
    }

    @Override
    public void onRefresh() {
        loadApps();
    }

    @Override
    public void onBackPressed() {
        try {
            // No app would be left using the VPN while some are listed, so this warns and stays on
            // the page. With an empty list the user can leave freely.
            if (getSelectedCount() == 0 && adapter.apps.size() > 0) {
                SignalDialog builder = new SignalDialog(context);
                builder.setMessage(R.string.tip_none_select);
                builder.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.label_ok, true, null);
                DialogUtils.showDialog(context, builder.create());
            } else {
                // A restart is only offered when the excluded apps changed while the VPN is up
                boolean changed = false;
                VpnManager manager = VpnManager.instance;
                // Outside a connected or connecting VPN there is no prompt; the selection is just
                // saved on the way out.
                if (manager != null && (SignalService.isConnected() || manager.isConnecting())) {
                    int current = disabledPackages.size();
                    int saved = savedDisabledPackages.size();
                    // Set comparison: different sizes mean a change. With equal sizes, a current
                    // package missing from the saved copy means a change. Example: saved {a, b}
                    // and current {a, c} have equal sizes, but c is missing, so changed is true.
                    // An empty current set counts as a change only if something had been saved.
                    if (current > 0) {
                        if (current != saved) {
                            changed = true;
                        } else {
                            for (String pkg : disabledPackages) {
                                if (!savedDisabledPackages.contains(pkg)) {
                                    changed = true;
                                    break;
                                }
                            }
                        }
                    } else if (saved > 0) {
                        changed = true;
                    }
                }
                if (changed) {
                    showTipDialog();
                } else {
                    // Each normal exit stores the set before leaving. The tip dialog's buttons
                    // save too, but the Throwable path below does not.
                    saveDisabledApps();
                    ActivityHelper.showInterstitial(this);
                    super.onBackPressed();
                }
            }
        } catch (Throwable e) {
            // Any failure in the checks above still lets the user leave, but the selection is not
            // saved.
            ActivityHelper.showInterstitial(this);
            super.onBackPressed();
        }
    }

    @Override
    public boolean isSubPage() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar.setOnTabClicklistener(new ToolbarActionHandler(this));
        this.toolbar.setTitle(getResources().getString(R.string.menu_vpn_setting));
        // Both sets start empty. loadDisabledApps fills them from preferences, from onPageShown or
        // after a load finishes.
        disabledPackages = new ArraySet<>(0);
        savedDisabledPackages = new ArraySet<>(0);
        // Shares the cached list object instead of copying it. onPageShown treats null or empty as
        // not loaded yet.
        apps = StatConfig.getInstance().cachedApps;
        refreshLayout = findViewById(R.id.refresh_layout);
        listView = findViewById(R.id.list);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.color_main_content_text);
        headerTitle = findViewById(R.id.app_header_title);

        selectAllLayout = findViewById(R.id.select_all_layout);
        selectAllSwitch = findViewById(R.id.select_all_switch);
        adapter = new AppListAdapter(context);
        // Any selection change reported by the adapter updates the select-all switch and the
        // header count.
        adapter.listener = new AppListAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                updateSelectAllState();
            }
        };
        listView.setAdapter(adapter);

        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first. Turning select-all off excludes every listed app;
                // turning it on clears all exclusions.
                allSelected = !allSelected;
                if (!allSelected) {
                    for (AppInfo app : adapter.apps) {
                        adapter.excludedPackages.add(app.packageName);
                    }
                } else {
                    if (adapter.excludedPackages != null) {
                        adapter.excludedPackages.clear();
                    }
                }

                // Rows are redrawn before the switch state is recomputed from the edited set.
                adapter.notifyDataSetChanged();
                updateSelectAllState();
            }
        });

        bottomLayout = this.findViewById(R.id.vpn_linear_bottom);
        adLayout = this.findViewById(R.id.vpn_fl_adplaceholder);
        tempLayout = this.findViewById(R.id.vpn_lytTemp);

        NativeAdLayout nativeAdLayout = findViewById(R.id.vpn_native_ad_container);
        // Native ads are requested only when the active network reports connected. Otherwise no ad
        // load starts.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            MobileAds.initialize(this, new ProxyInitListener(this));
            AdLoader.Builder builder = new AdLoader.Builder(this, AdUnitIds.nativeAd1Path);
            builder.forUnifiedNativeAd(new NativeAdListener(this));
            AdLoader adLoader = builder.withAdListener(new ProxyAppAdListener(this)).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }

        ActivityHelper.showInterstitial(this);
        Log.e("event---","vpn_all_app_list_screen");
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        analytics.logEvent("vpn_all_app_list_screen", bundle);
    }

    @Override
    public void onDestroy() {
        // Writes the list back into the cache only when it holds apps.
        if (apps != null && apps.size() > 0) {
            StatConfig.getInstance().cachedApps = apps;
        }
        super.onDestroy();
        // tipDialog stays null unless the restart prompt was ever shown.
        DialogUtils.dismissDialog(context, tipDialog);
    }

    @Override
    public void onPageShown() {
        // With cached apps, the list shows at once and only the excluded set is reloaded from
        // preferences. With no cache, the list is fetched asynchronously and the task callbacks
        // drive the spinner.
        if (apps != null && apps.size() > 0) {
            refreshLayout.setRefreshing(true);
            loadDisabledApps();
            refreshList();
            refreshLayout.setRefreshing(false);
        } else {
            loadApps();
        }
    }

    /**
     * Counts the apps still routed through the VPN: adapter rows minus excluded packages. Example:
     * 10 rows with 3 excluded gives 7. An empty list gives 0, whatever the set holds.
     */
    public final int getSelectedCount() {
        int count = adapter.getCount();
        if (count <= 0) {
            return 0;
        }
        count -= disabledPackages.size();
        return count;
    }

    public void loadDisabledApps() {
        // A missing preference leaves both sets as they are, so nothing is excluded at first. When
        // the preference exists, both sets get the same contents, so onBackPressed sees no change
        // until the user edits.
        Set<String> packages = NetUtils.getPrefs(context, "disable_app_list").getStringSet("disable_app_list", null);
        if (packages != null) {
            disabledPackages.clear();
            disabledPackages.addAll(packages);
            savedDisabledPackages.clear();
            savedDisabledPackages.addAll(packages);
        }
    }

    public final void showTipDialog() {
        // The dialog is built once and reused; onDestroy dismisses it.
        if (tipDialog == null) {
            SignalDialog builder = new SignalDialog(context);
            NetUtils.showView(builder.titleView);
            builder.titleView.setText(R.string.tip_tips);
            builder.setMessage(R.string.tip_apply);
            // Restart saves the set and returns RESULT_OK to the caller. Later saves and finishes
            // without setting a result.
            builder.setButton(DialogInterface.BUTTON_POSITIVE, R.string.op_restart, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveDisabledApps();
                    setResult(RESULT_OK);
                    finish();
                }
            });
            builder.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.op_later, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveDisabledApps();
                    finish();
                }
            });
            tipDialog = builder.create();
        }
        DialogUtils.showDialog(context, tipDialog);
    }

    public void saveDisabledApps() {
        // The set goes to the preference editor as it is, and apply writes it asynchronously.
        if (disabledPackages != null) {
            Context ctx = getApplicationContext();
            NetUtils.getPrefs(ctx, "disable_app_list").edit()
                    .putStringSet("disable_app_list", disabledPackages)
                    .apply();
        }
    }

    public final void loadApps() {
        // A refresh pulled while a load is still running is ignored instead of starting a parallel
        // task.
        if (loadTask == null || !loadTask.loading) {
            loadTask = new AppListLoader();
            loadTask.listener = new AsyncProxyTask.TaskListener() {
                @Override
                public void onComplete() {
                    refreshList();
                }

                @Override
                public void onStart() {
                    refreshLayout.setRefreshing(true);
                }

                @Override
                public void onSuccess(Object result) {
                    refreshLayout.setRefreshing(false);
                    // Reloads the excluded-package sets here, on the main thread that the adapter
                    // reads them on, so they are current before refreshList runs.
                    loadDisabledApps();
                    // After destroy the result is dropped, so the shared cached list keeps its
                    // contents.
                    if (!destroyed) {
                        apps.clear();
                        apps.addAll((List<AppInfo>) result);
                    }
                    refreshList();
                }
            };
            loadTask.execute();
        }
    }

    public void updateSelectAllState() {
        // The switch shows on only when nothing is excluded. Any exclusion shows it off, however
        // the set's size compares with the list.
        if (disabledPackages.size() <= 0) {
            allSelected = true;
            selectAllSwitch.setImageResource(R.drawable.img_notification_switch_on);
        } else {
            if (disabledPackages.size() == adapter.apps.size()) {
                allSelected = false;
                selectAllSwitch.setImageResource(R.drawable.img_notification_switch_off);
            } else if (disabledPackages.size() < adapter.apps.size()) {
                allSelected = false;
                selectAllSwitch.setImageResource(R.drawable.img_notification_switch_off);
            } else if (disabledPackages.size() > adapter.apps.size()) {
                allSelected = false;
                selectAllSwitch.setImageResource(R.drawable.img_notification_switch_off);
            } else {
                allSelected = false;
                selectAllSwitch.setImageResource(R.drawable.img_notification_switch_on);
            }
        }
        // The header is formatted with getSelectedCount in the US locale, so the count always uses
        // ASCII digits.
        headerTitle.setText(String.format(Locale.US, getString(R.string.label_use_vpn_for), getSelectedCount()));
        NetUtils.showView(findViewById(R.id.app_list_header));
    }

    /**
     * Stops the spinner, points the adapter at disabledPackages and refills adapter.apps from
     * apps. The adapter's list is cleared and refilled, not replaced, so it stays a separate list
     * from the cache.
     */
    public void refreshList() {
        refreshLayout.setRefreshing(false);
        adapter.excludedPackages = disabledPackages;
        if (apps != null) {
            adapter.apps.clear();
            adapter.apps.addAll(apps);
        }
        adapter.notifyDataSetChanged();
        updateSelectAllState();
    }
}
