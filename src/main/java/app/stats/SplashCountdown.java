package app.stats;

import android.os.CountDownTimer;

import com.syterex.secure.vpn.secure.activity.SplashActivity;

/**
 * Wraps a CountDownTimer for the splash screen. The callback is expected to be a SplashActivity.
 */
public class SplashCountdown {//count timer
    public SplashCallback callback;
    public int secondsLeft;
    public int seconds;
    public int duration;
    public SplashCountDownTimer timer;

    public SplashCountdown(int seconds, int duration) {
        // One extra second is added, e.g. 3 is stored as 4.
        this.seconds = seconds + 1;
        this.secondsLeft = this.seconds;
        this.duration = duration;
    }


    public interface SplashCallback {

    }
    public class SplashCountDownTimer extends CountDownTimer {

        public SplashCountDownTimer(long i, long j) {
            super(i, j);
        }

        @Override
        public void onFinish() {
            if (callback != null) {
                // The cast throws if the callback is anything other than a SplashActivity.
                SplashActivity activity = (SplashActivity) callback;


                SplashCountdown ath = activity.timerHelper;
                if (ath != null) {
                    CountDownTimer cdt = ath.timer;
                    if (cdt != null) {
                        cdt.cancel();
                        // Cancelling and nulling the activity's timer means it will not be
                        // cancelled again or reused after it finishes.
                        ath.timer = null;
                    }
                }
            }
        }
        @Override
        public void onTick(long j) {
            // Milliseconds left are truncated to whole seconds, e.g. 2999 gives 2.
            secondsLeft = (int) (j / 1000);
            if (callback != null) {
                SplashActivity activity = (SplashActivity) callback;
            }
        }
    }
}
