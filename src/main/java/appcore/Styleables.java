package appcore;

import com.syterex.secure.vpn.R;

/**
 * The app's declare-styleable arrays (res/values/attrs.xml), read by index in the custom views.
 */
public final class Styleables {

    /** 0 left icon, 1 right icon, 2 title, 3 right icon shown, 4 background. */
    public static final int[] CustomToolbar = R.styleable.CustomToolbar;

    /** 0 id of the child that scrolls. */
    public static final int[] CustomSwipeRefreshLayout = R.styleable.CustomSwipeRefreshLayout;

    private Styleables() {
    }
}
