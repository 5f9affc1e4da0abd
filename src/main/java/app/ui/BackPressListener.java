/*
 * Click listener that forwards a toolbar tap to the back-press handling of the activity held by
 * the toolbar's ToolbarActionHandler.
 */
package app.ui;

import android.view.View;

import app.ui.toolbar.ToolbarActionHandler;
import com.syterex.secure.vpn.secure.view.CustomToolbar;

public class BackPressListener implements View.OnClickListener {
    public final CustomToolbar toolbar;

    public BackPressListener(CustomToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so a later change takes effect; with none set the
        // click does nothing, and any other listener type throws ClassCastException.
        CustomToolbar.OnTabClickListener listener = toolbar.tabClickListener;
        if (listener != null) {
            ((ToolbarActionHandler) listener).activity.onBackPressed();
        }
    }
}
