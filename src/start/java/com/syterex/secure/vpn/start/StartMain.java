package com.syterex.secure.vpn.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app in its host: Robolectric stands for Android, JUnitCore drives StartScenario.
 */
public class StartMain {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartScenario.class);
        // The failure traces go to stderr before the summary line.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.println("start " + (result.wasSuccessful() ? "finished" : "FAILED") + " in " + result.getRunTime() + " ms");
        // The exit status is 0 or 1 following the JUnit result, so a calling script can tell a
        // failed start.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
