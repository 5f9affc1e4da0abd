/*
 * Counts down a splash delay with an Android CountDownTimer subclass that stores the whole seconds
 * left on each tick. On finish it cancels and clears the timer held in the callback activity's
 * timerHelper. Both timer handlers cast callback to SplashActivity, so any other SplashCallback
 * implementation fails there.
 */
package app.stats;

import android.os.CountDownTimer;

import com.syterex.secure.vpn.secure.activity.SplashActivity;

public class SplashCountdown {//count timer
    public SplashCallback callback;
    public int secondsLeft;
    public int seconds;
    public int duration;
    public SplashCountDownTimer timer;

    public SplashCountdown(int seconds, int duration) {
        // One second is added, so 3 gives seconds and secondsLeft of 4.
        this.seconds = seconds + 1;
        this.secondsLeft = this.seconds;
        this.duration = duration;
    }


    public interface SplashCallback {

    }
    public class SplashCountDownTimer extends CountDownTimer {

        public SplashCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (callback != null) {
                SplashActivity activity = (SplashActivity) callback;


                SplashCountdown countdown = activity.timerHelper;
                if (countdown != null) {
                    CountDownTimer activityTimer = countdown.timer;
                    if (activityTimer != null) {
                        activityTimer.cancel();
                        // Clearing the field lets a later check of timerHelper.timer see that no
                        // countdown is running.
                        countdown.timer = null;
                    }
                }
            }
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 2,999 ms left gives 2.
            secondsLeft = (int) (millisUntilFinished / 1000);
            if (callback != null) {
                SplashActivity activity = (SplashActivity) callback;
            }
        }
    }
}
