package app;

/**
 * Process-wide state the ads look at: the user is leaving the app, the next app-open ad is
 * skipped, the splash screen is up.
 */
public class AdState {
    /**
     * Plain static flags with no locking. Each one starts false in a new process.
     */
    public static boolean isExiting = false;
    public static boolean skipAppOpenAd = false;
    public static boolean splashActive = false;
}
