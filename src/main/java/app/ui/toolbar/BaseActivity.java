package app.ui.toolbar;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.syterex.secure.vpn.secure.app.MainApp;

/**
 * Base of the app's screens: context, a main-thread handler and the destroyed flag; startup tasks
 * once the main page is created, the page-shown hook on every resume.
 */
public class BaseActivity extends AppCompatActivity {
    public Context context;
    public Handler handler;
    public boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Handler() binds to the looper of the thread running onCreate, which is the main one.
        handler = new Handler();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sub pages skip this, so the startup tasks run only from the main page.
        if (!isSubPage()) {
            checkStartupTasks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdSupported()) {
            MainApp.instance.handleActivityAd(this);
        }
        // Runs on every resume, after the ad hook.
        onPageShown();
    }

    @Override
    public void onDestroy() {
        // The flag is set and pending posts are dropped before super.onDestroy, so no queued
        // runnable reaches a destroyed screen.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * A page opened from the main screen.
     */
    public boolean isSubPage() {
        return false;
    }

    public boolean isAdSupported() {
        return false;
    }

    public void onPageShown() {
    }

    public void checkStartupTasks() {
    }
}
