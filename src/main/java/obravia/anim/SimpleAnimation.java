package obravia.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class SimpleAnimation {
    /**
     * Fade animation of given view between existing view and modified values
     *
     * @param animatedView      animated view view object, e g ImageView
     * @param fromAlpha         transparent alpha value will be used at "from" side value (start)
     * @param toAlpha           transparent alpha value will be used at "to" side value (end)
     * @param animationDuration duration of animation in ms
     */
    public static void fade(View animatedView, float fromAlpha, float toAlpha, int animationDuration, final AnimationFinishedListener listener) {

        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(animationDuration);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onAnimationFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        alphaAnimation.setFillAfter(true);

        animatedView.startAnimation(alphaAnimation);
    }

    public interface AnimationFinishedListener {
        void onAnimationFinished();
    }
}
