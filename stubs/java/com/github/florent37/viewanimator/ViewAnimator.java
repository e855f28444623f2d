// Stands in for florent37's ViewAnimator (not served): chained property animations of views,
// run on Android's ObjectAnimator, ValueAnimator and AnimatorSet.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of views animated together. andAnimate adds a group to the current step, thenAnimate
 * starts a new step once the current one has ended. Every group of a chain shares the chain, so
 * start and cancel on any of them act on the whole chain. A cancelled chain calls no onStop.
 */
public class ViewAnimator {
    private final Chain chain;
    private final View[] views;
    private final List<Animator> animators = new ArrayList<>();
    /**
     * A group that never calls duration runs for 300 ms here, unlike the library, whose default
     * duration is 3000 ms.
     */
    private long duration = 300;
    private Interpolator interpolator;
    private AnimationListener.Start startListener;
    private AnimationListener.Stop stopListener;

    private static class Chain {
        final List<List<ViewAnimator>> steps = new ArrayList<>();
        AnimatorSet running;
        boolean cancelled;
    }

    private ViewAnimator(Chain chain, boolean newStep, View... views) {
        this.chain = chain;
        this.views = views;
        if (newStep) {
            chain.steps.add(new ArrayList<ViewAnimator>());
        }
        chain.steps.get(chain.steps.size() - 1).add(this);
    }

    public static ViewAnimator animate(View... views) {
        return new ViewAnimator(new Chain(), true, views);
    }

    public ViewAnimator andAnimate(View... views) {
        return new ViewAnimator(chain, false, views);
    }

    public ViewAnimator thenAnimate(View... views) {
        return new ViewAnimator(chain, true, views);
    }

    public ViewAnimator alpha(float... values) {
        for (View view : views) {
            animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, values));
        }
        return this;
    }

    public ViewAnimator translationY(float... values) {
        for (View view : views) {
            animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, values));
        }
        return this;
    }

    public ViewAnimator width(float... values) {
        return size(true, values);
    }

    public ViewAnimator height(float... values) {
        return size(false, values);
    }

    /** Animates the layout params' width or height; a single value is reached from the current size. */
    private ViewAnimator size(final boolean width, float... values) {
        for (final View view : views) {
            float[] range = values.length > 1 ? values
                    : new float[]{width ? view.getWidth() : view.getHeight(), values[0]};
            ValueAnimator animator = ValueAnimator.ofFloat(range);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    int size = Math.round((Float) animation.getAnimatedValue());
                    if (width) {
                        params.width = size;
                    } else {
                        params.height = size;
                    }
                    view.setLayoutParams(params);
                }
            });
            animators.add(animator);
        }
        return this;
    }

    public ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator decelerate() {
        interpolator = new DecelerateInterpolator();
        return this;
    }

    public ViewAnimator accelerate() {
        interpolator = new AccelerateInterpolator();
        return this;
    }

    public ViewAnimator onStart(AnimationListener.Start startListener) {
        this.startListener = startListener;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public ViewAnimator start() {
        List<Animator> sequence = new ArrayList<>();
        for (List<ViewAnimator> step : chain.steps) {
            List<Animator> together = new ArrayList<>();
            for (ViewAnimator group : step) {
                together.add(group.build());
            }
            AnimatorSet stepSet = new AnimatorSet();
            stepSet.playTogether(together);
            sequence.add(stepSet);
        }
        chain.running = new AnimatorSet();
        chain.running.playSequentially(sequence);
        chain.running.start();
        return this;
    }

    public void cancel() {
        chain.cancelled = true;
        if (chain.running != null) {
            chain.running.cancel();
        }
    }

    private Animator build() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        if (interpolator != null) {
            set.setInterpolator(interpolator);
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null) {
                    startListener.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null && !chain.cancelled) {
                    stopListener.onStop();
                }
            }
        });
        return set;
    }
}
