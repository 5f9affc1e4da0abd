/*
 * Holds process-wide static flags and one lazily made instance whose disabled flag and cached app
 * list reset can clear.
 */
package app.base;

import app.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide flags and the app list cached between visits of the per-app screen.
 */
public class StatConfig {
    public static StatConfig instance;
    public static boolean coldStart = true;
    public static boolean backgrounded = false;
    public static boolean cancelled = false;
    public boolean disabled = false;
    public List<AppInfo> cachedApps = new ArrayList<>();

    /**
     * Synchronized so two threads calling it first at the same time get the same instance.
     */
    public static synchronized StatConfig getInstance() {
        if (instance == null) {
            instance = new StatConfig();
        }
        return instance;
    }

    public void reset() {
        disabled = false;
        // A new list rather than clear, so a list handed out before reset keeps its items.
        cachedApps = new ArrayList<>();
    }
}
