/*
 * Stores the net-speed notification switch and takes down the ongoing notification when the switch
 * is turned off. The value is written under "show_net_speed_notification" before any branch, so
 * the stored value always matches the switch.
 */
package app.ui.callbacks;

import android.content.SharedPreferences;
import android.os.Build;
import android.widget.CompoundButton;

import androidx.core.app.NotificationManagerCompat;

import app.ads.NetUtils;
import app.stats.NotificationHelper;
import com.syterex.secure.vpn.secure.activity.MainActivity;
import com.syterex.secure.vpn.secure.service.AppService;

public class NetSpeedToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;

    public NetSpeedToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = NetUtils.getPrefs(activity.context, null).edit();
        editor.putBoolean("show_net_speed_notification", isChecked);
        editor.apply();

        // Turning the switch on only records the preference; nothing here posts the notification.
        if (isChecked) {
            return;
        }

        // From Android O the notification is tied to the running AppService's foreground state, so
        // stopForeground(true) removes it and the helper flag records this. With no running
        // service, nothing is stopped. Older versions cancel the notification with id -1 directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (AppService.instance != null) {
                AppService.instance.stopForeground(true);
                NotificationHelper.getInstance().foregroundStopped = true;
            }
        } else {
            NotificationManagerCompat.from(activity.context).cancel(-1);
        }
    }
}
