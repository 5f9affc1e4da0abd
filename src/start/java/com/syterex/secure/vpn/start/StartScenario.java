package com.syterex.secure.vpn.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.syterex.secure.vpn.secure.MoreApp.ApiClient;
import com.syterex.secure.vpn.secure.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * What Android does when the user taps the launcher icon, with the local stub server as the app's
 * servers: the Application from the manifest, the launcher activity, its looper run until the
 * main screen is up; then the server screen, as the bottom bar opens it. Each screen's texts are
 * printed and a screenshot is saved in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScenario {

    @Test
    public void start() throws Exception {
        // Started before any activity, so the splash screen's first requests reach it.
        StubServer.start(StubServer.PORT);
        // The more-apps server's address is a setting of the host, not the one the code names.
        ApiClient.AppListUrl = StubServer.baseUrl();
        // Android starts the manifest's lifecycle-process provider with the process.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);

        // The same MAIN and LAUNCHER intent that a launcher tap sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.syterex.secure.vpn", SplashActivity.class.getName());
        // setup drives the activity through create, start, resume and visible, as a real launch
        // does.
        Activity current = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        show(current);
        // The first follow gives the splash screen up to 8000 ms to start the next screen. The
        // second picks up a screen that one starts at once.
        current = follow(current, 8000);
        current = follow(current, 0);
        run(4000);
        show(current);

        // performClick runs the click listener directly, without touch dispatch.
        current.findViewById(com.syterex.secure.vpn.R.id.bottom_layout).performClick();
        current = follow(current, 500);
        run(2000);
        show(current);
    }

    /**
     * Runs the looper for the given time, then starts the activity the current one asked for.
     */
    private static Activity follow(Activity from, long millis) throws Exception {
        run(millis);
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        // When nothing was started, the current activity stays.
        if (next == null) {
            return from;
        }
        // asSubclass throws ClassCastException if the started component is not an Activity.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Main-looper time moves with real time, so the app's own threads (requests, pings) finish.
     */
    private static void run(long millis) throws InterruptedException {
        // The bound is inclusive: run(0) still takes one 50 ms step, and run(4000) takes 81 steps,
        // 4050 ms.
        for (long t = 0; t <= millis; t += 50) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The sleep lets the app's background threads advance by the same time the looper just
            // did.
            Thread.sleep(50);
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root, "  ");
        File out = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        // A root not yet laid out has width 0, which createBitmap refuses.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  screenshot: " + out.getPath());
    }

    private static void printTexts(View view, String indent) {
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the printed texts form a flat list.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
