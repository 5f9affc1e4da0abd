package app.ui.toolbar;

import android.app.Activity;

import com.syterex.secure.vpn.secure.view.CustomToolbar;

/**
 * The toolbar's listener: its back icon goes back in this activity.
 */
public class ToolbarActionHandler implements CustomToolbar.OnTabClickListener {
    /**
     * The activity the toolbar's back icon acts on.
     */
    public final Activity activity;

    public ToolbarActionHandler(Activity activity) {
        this.activity = activity;
    }
}
