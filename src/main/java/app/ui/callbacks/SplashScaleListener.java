package app.ui.callbacks;

import android.animation.ValueAnimator;
import android.widget.ImageView;

import com.syterex.secure.vpn.secure.activity.SplashActivity;

public class SplashScaleListener implements ValueAnimator.AnimatorUpdateListener {

    public final ImageView iconView;

    /**
     * The activity argument is not kept. The animator must produce Float values, or the casts
     * below fail.
     */
    public SplashScaleListener(SplashActivity activity, ImageView iconView) {
        this.iconView = iconView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator updatedAnimation) {
        // X and Y get the same value, so the icon scales evenly.
        iconView.setScaleX((Float) updatedAnimation.getAnimatedValue());
        iconView.setScaleY((Float) updatedAnimation.getAnimatedValue());
    }
}
