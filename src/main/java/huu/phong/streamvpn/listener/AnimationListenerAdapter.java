package huu.phong.streamvpn.listener;

import android.view.animation.Animation;

/**
 * Empty Animation.AnimationListener; subclasses override only the callbacks they need.
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
