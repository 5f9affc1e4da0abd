// Stand-in for the OneSignal push SDK: the calls only record their arguments and log them; no
// push service is contacted.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {
    private static final String TAG = "OneSignal";

    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    private static LOG_LEVEL logLevel = LOG_LEVEL.WARN;
    private static LOG_LEVEL visualLevel = LOG_LEVEL.NONE;
    private static Context appContext;
    private static String appId;

    private OneSignal() {
    }

    /**
     * Stored only; the real SDK uses these levels to filter its log output and on-screen alerts.
     */
    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLevel) {
        OneSignal.logLevel = logLevel;
        OneSignal.visualLevel = visualLevel;
        Log.i(TAG, "setLogLevel " + logLevel + ", visual " + visualLevel);
    }

    public static void initWithContext(Context context) {
        appContext = context != null ? context.getApplicationContext() : null;
        Log.i(TAG, "initWithContext");
    }

    public static void setAppId(String id) {
        appId = id;
        Log.i(TAG, "setAppId " + id);
    }
}
