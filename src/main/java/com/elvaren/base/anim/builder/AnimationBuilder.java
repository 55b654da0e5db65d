/*
 * Collects the duration (300 ms unless set), start delay, interpolator and listener, then plays
 * the animation in start(). Each start asks the wrapped BaseViewAnimator for a new Animator, so
 * one builder can be started on several views. Its setters return the builder so that calls can be
 * chained.
 */
package com.elvaren.base.anim.builder;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Interpolator;

import com.elvaren.base.anim.effect.BaseViewAnimator;

/**
 * Plays a view animation: {@code AnimationBuilder.with(type).duration(ms).listener(l).start(view)}.
 */
public class AnimationBuilder {

    private final BaseViewAnimator animator;
    private long duration = 300L;
    private long delay = 0L;
    private Interpolator interpolator;
    private Animator.AnimatorListener listener;

    private AnimationBuilder(BaseViewAnimator animator) {
        this.animator = animator;
    }

    public static AnimationBuilder with(AnimationType type) {
        return new AnimationBuilder(type.getAnimator());
    }

    public static AnimationBuilder with(BaseViewAnimator animator) {
        return new AnimationBuilder(animator);
    }

    public AnimationBuilder duration(long ms) {
        duration = ms;
        return this;
    }

    public AnimationBuilder delay(long ms) {
        delay = ms;
        return this;
    }

    public AnimationBuilder interpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public AnimationBuilder listener(Animator.AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    public Animator start(View target) {
        // For an AnimatorSet, such as the zoom types, setDuration applies to every child
        // animation.
        Animator anim = animator.createAnimator(target);
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        // When no interpolator is set, the Animator keeps its default one.
        if (interpolator != null) anim.setInterpolator(interpolator);
        if (listener != null) anim.addListener(listener);
        anim.start();
        // Returned so the caller can cancel or track this run.
        return anim;
    }
}
