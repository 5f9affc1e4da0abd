/*
 * Builds a market details link from the app's package name and starts it with the adapter's
 * context.
 */
package app.ui.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.syterex.secure.vpn.secure.MoreApp.AppList;

/**
 * Opens the store page of the tapped app.
 */
public class MoreAppClickListener implements View.OnClickListener {
    public final MoreAppAdapter adapter;
    public final AppList.DATum app;

    public MoreAppClickListener(MoreAppAdapter adapter, AppList.DATum app) {
        this.adapter = adapter;
        this.app = app;
    }

    @Override
    public void onClick(View v) {
        try {
            // With no activity that handles market links, startActivity throws; the catch prints
            // it and the tap does nothing else.
            adapter.context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + app.getPackageName())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
