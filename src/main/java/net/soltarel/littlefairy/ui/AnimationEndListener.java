/*
 * When an animation ends, waits the given delay in milliseconds on MainActivity's handler and then
 * calls MainActivity.animateComicFrom with the stored index and action. The next step therefore
 * starts only after the current animation has finished.
 */
package net.soltarel.littlefairy.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;

class AnimationEndListener extends AnimatorListenerAdapter {
    final MainActivity activity;
    final int index;
    final Runnable action;
    final int delay;

    AnimationEndListener(MainActivity activity, int index, Runnable action, int delay) {
        this.activity = activity;
        this.index = index;
        this.action = action;
        this.delay = delay;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        Handler handler = MainActivity.getHandler(activity);

        // The wait is posted rather than slept, so the thread that ends the animation is not
        // blocked.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.animateComicFrom(activity, index, action);
            }
        }, delay);
    }
};
