/*
 * Keeps one status-bar notification with id -1 on a low-importance channel, fills it with traffic
 * text, and can move AppService into or out of the foreground with it. getInstance builds a single
 * shared helper whose constructor creates the NotificationCompat.Builder and registers a receiver
 * for "NotificationUtil" broadcasts. showNotification reuses that builder, so construction must
 * have built it first. updateTrafficText measures device byte counts since its previous call, adds
 * them to MainActivity's totals and formats them. resetAndCancel and the receiver's delete action
 * both end in cancelNotification.
 */
package app.stats;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.syterex.secure.vpn.R;
import com.syterex.secure.vpn.secure.activity.MainActivity;
import com.syterex.secure.vpn.secure.app.MainApp;
import com.syterex.secure.vpn.secure.service.AppService;

import app.vpn.VpnManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NotificationHelper {

    /**
     * Static and overwritten by each constructor call, so the non-static receiver and every method
     * read the same application context.
     */
    public static Context appContext;

    public NotificationManager notificationManager;
    public NotificationCompat.Builder builder;
    public static volatile NotificationHelper instance;
    public Bitmap largeIcon;
    public NotificationActionReceiver receiver;
    /**
     * Device-wide counters saved at the end of the previous updateTrafficText; at 0 the first
     * delta is the whole counter value.
     */
    public long lastRxBytes = 0;
    public long lastTxBytes = 0;

    /**
     * Set by the receiver when the "secure_delete" action arrives, just before the notification is
     * cancelled.
     */
    public boolean deleteRequested = false;

    public boolean foregroundActive = false;
    public boolean notificationActive = false;
    /**
     * Starts true so that a non-ongoing showNotification before any startForeground does not call
     * stopForeground.
     */
    public boolean foregroundStopped = true;

    public NotificationHelper() {
        appContext = MainApp.getApplicationInstance();
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        flagCache = new HashMap<>();
        try {
            // A failure here is swallowed and leaves builder null, and showNotification needs
            // builder.
            buildNotification(appContext, R.mipmap.icon_notification);
        } catch (Exception e) {
        }
        if (receiver == null) {
            receiver = new NotificationActionReceiver();
        }
        // The platform's not-exported registration, where there is one (ContextCompat's own form
        // is not in the AndroidX core this build uses).
        IntentFilter filter = new IntentFilter("NotificationUtil");
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Double-checked locking: instance is volatile, so a thread that skips the lock still sees a
     * fully built helper.
     */
    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }


    public Map<String, Bitmap> flagCache;

    /**
     * Resolves a drawable named "flag_" plus the lowercased code, for example "US" gives
     * "flag_us", and decodes it once. The cache key is the code as passed, so "US" and "us" get
     * separate entries.
     */
    public Bitmap getFlag(String countryCode) {
        if (!flagCache.containsKey(countryCode)) {
            String resName = "flag_" + countryCode.toLowerCase(Locale.US);
            Resources res = appContext.getResources();
            int resId = res.getIdentifier(resName, "drawable", appContext.getPackageName());//获取id
            Bitmap bm = BitmapFactory.decodeResource(appContext.getResources(), resId);
            flagCache.put(countryCode, bm);
        }

        return flagCache.get(countryCode);
    }

    /**
     * The labels are joined to the sizes with no separator, so any spacing between them comes from
     * the string resources; two spaces separate the download and upload halves.
     */
    public String buildContentText(long rxBytes, long txBytes) {
        if (appContext == null) return "";
        String download = appContext.getString(R.string.label_down);
        String upload = appContext.getString(R.string.label_up);

        String rxText = Formatter.formatFileSize(appContext, rxBytes);
        String txText = Formatter.formatFileSize(appContext, txBytes);
        return new StringBuilder().append(download).append(rxText).append("  ")
                .append(upload).append(txText).toString();
    }

    /**
     * On O and later it creates the channel before the builder that names it. Each call replaces
     * builder, so title, text and ongoing state set earlier are lost until showNotification sets
     * them again.
     */
    public void buildNotification(Context context, int drawableId) {
        if (notificationManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "Secure.VPN.Notification";
            String name = context.getString(com.wang.avi.R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        builder = new NotificationCompat.Builder(context, "Secure.VPN.Notification");
        builder.setSmallIcon(drawableId);
        builder.setOnlyAlertOnce(true);
        builder.setColor(ContextCompat.getColor(appContext, R.color.color_deep_blue));
        builder.setShowWhen(false);
        // VpnManager.instance must already exist when the helper is first built.
        builder.setContentIntent(VpnManager.instance.createContentIntent(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Secret visibility hides the notification on the lock screen.
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        }
    }

    /**
     * An inner class, so it writes deleteRequested on the helper that registered it; it dispatches
     * on the "secure_key_action" extra.
     */
    public class NotificationActionReceiver extends BroadcastReceiver {
        private NotificationActionReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("secure_key_action");
            if (TextUtils.equals(action, "secure_content")) {
                Intent activityIntent = new Intent(NotificationHelper.appContext, MainActivity.class);
                // A non-activity context can start an activity only with FLAG_ACTIVITY_NEW_TASK.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                appContext.startActivity(activityIntent);
            } else if (TextUtils.equals(action, "secure_delete")) {
                deleteRequested = true;
                // AppService.instance may be null; cancelNotification then skips stopForeground
                // and still cancels id -1.
                cancelNotification(AppService.instance);
            }
            // Sent after every action, including an unrecognised one, to collapse the notification
            // shade.
            intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            appContext.sendBroadcast(intent);
        }
    }

    /**
     * ongoing sets the notification ongoing. On O+, when called from AppService, it also
     * promotes the service to foreground with the same notification. A later false demotes the
     * service only once, tracked by foregroundStopped.
     */
    public void showNotification(Context context, boolean ongoing, String title, String text, Bitmap bitmap) {

        builder.setOngoing(ongoing);

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setLargeIcon(bitmap);


        Log.e("kkkkkkkkkkk", "..............str........" + title);
        Log.e("kkkkkkkkkkk", "........text.....text........." + text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_SERVICE);
        }
        Notification notification = builder.build();
        Log.e("kkkkkkkkkkk", "....1111111..isSpeedNotifyEnabled......" + AppInfoHelper.isSpeedNotifyEnabled(appContext));


        // The same id -1 is used by startForeground and cancel, so all three act on one
        // notification.
        notificationManager.notify(-1, notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context instanceof AppService) {
                AppService service = (AppService) context;
                if (ongoing) {
                    this.foregroundStopped = false;
                    // Promoting with the same id and notification replaces the one just posted
                    // rather than adding a second.
                    service.startForeground(-1, notification);
                } else if (!this.foregroundStopped) {
                    service.stopForeground(true);
                    this.foregroundStopped = true;
                }
            }
        }
    }

    /**
     * Example: saved rx 10,000 and current rx 12,500 give a delta of 2,500, which is added to
     * MainActivity.downloadedBytes and shown as the download size.
     */
    public String updateTrafficText() {
        String buildContentText;
        try {
            long totalRxBytes = TrafficStats.getTotalRxBytes() - lastRxBytes;
            long totalTxBytes = TrafficStats.getTotalTxBytes() - lastTxBytes;

            Log.e("lllll......", "........totalRxBytes.....000....... :: " + totalRxBytes);
            Log.e("lllll......", "........totalTxBytes....111....... :: " + totalTxBytes);

            // The raw deltas are added before clamping.
            MainActivity.downloadedBytes = MainActivity.downloadedBytes + totalRxBytes;
            MainActivity.uploadedBytes = MainActivity.uploadedBytes + totalTxBytes;


            Log.e("lllll......", ".............down....... :: " + MainActivity.downloadedBytes);
            Log.e("lllll......", "............uplo....... :: " + MainActivity.uploadedBytes);


            // A negative delta, such as after the device counters drop, is shown as 0.
            if (totalRxBytes >= 0L) {
            } else totalRxBytes = 0L;
            if (totalTxBytes >= 0L) {
            } else totalTxBytes = 0L;
            buildContentText = buildContentText(totalRxBytes, totalTxBytes);
        } catch (Exception e) {
            // The saved baseline is left as it was, so the next call measures from the older
            // readings.
            return buildContentText(0, 0);
        }
        try {
            // The baseline is a second read taken after the text was built, not the values the
            // deltas used.
            lastRxBytes = TrafficStats.getTotalRxBytes();
            lastTxBytes = TrafficStats.getTotalTxBytes();

        } catch (Exception e) {
        }
        return buildContentText;
    }

    /**
     * stopForeground runs only on O and later, matching showNotification, which starts the
     * foreground service only there; id -1 is cancelled whether or not a service is given.
     */
    public void cancelNotification(Service service) {
        try {
            if (service != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    service.stopForeground(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (notificationManager != null) {
            notificationManager.cancel(-1);
        }
    }

    /**
     * Returns true only when either flag was set; both are cleared before cancelling.
     */
    public boolean resetAndCancel() {
        if (this.foregroundActive || this.notificationActive) {
            this.foregroundActive = false;
            this.notificationActive = false;
            cancelNotification(AppService.instance);
            return true;
        }
        return false;
    }
}
