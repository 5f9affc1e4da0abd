/*
 * Reads the package list from ConfigManager and asks ActivityManager to kill each package's
 * background processes, on this thread.
 */
package app.startup.task;

import android.app.ActivityManager;
import android.content.Context;

import com.syterex.secure.vpn.secure.app.MainApp;
import com.syterex.secure.vpn.secure.app.config.ConfigManager;

import org.json.JSONArray;

/**
 * Before connecting, stops the background processes of the apps the remote settings list.
 */
public class KillBackgroundAppsThread extends Thread {
    @Override
    public void run() {
        JSONArray packages = ConfigManager.getInstance().killAppList;
        ActivityManager am = (ActivityManager) MainApp.instance.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list skips the loop; a bad entry or a refused kill is printed and the loop goes
        // on with the next package.
        for (int i = 0; packages != null && i < packages.length(); i++) {
            try {
                am.killBackgroundProcesses(packages.getString(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
