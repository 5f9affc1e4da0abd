package app.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app that may use the VPN.
 */
public class AppInfo {
    /**
     * packageName identifies the app; name and icon are for display.
     */
    public String packageName;
    public String name;
    public Drawable icon;
}
