package app.ui;

import android.view.View;

import app.ui.toolbar.ToolbarActionHandler;
import com.syterex.secure.vpn.secure.view.CustomToolbar;

/**
 * Close-button listener; it deliberately has no effect beyond requiring a listener.
 */
public class ToolbarCloseListener implements View.OnClickListener {
    public final CustomToolbar toolbar;

    public ToolbarCloseListener(CustomToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void onClick(View v) {
        CustomToolbar.OnTabClickListener listener = toolbar.tabClickListener;
        // The cast still throws ClassCastException if the listener is another OnTabClickListener
        // type.
        if (listener != null) {
            // the handler takes no action on close clicks
            ((ToolbarActionHandler) listener).getClass();
        }
    }
}
