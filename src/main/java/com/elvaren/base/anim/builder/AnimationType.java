/*
 * Each constant makes a fresh BaseViewAnimator. FadeIn uses FadeInAnimator, and the others use
 * anonymous subclasses. FadeOut animates alpha alone, while the zoom types run scale X, scale Y
 * and alpha together through scaleAndFade. Because every call returns a new object, a target alpha
 * one caller sets on a FadeInAnimator does not reach any other caller.
 */
package com.elvaren.base.anim.builder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.elvaren.base.anim.effect.BaseViewAnimator;
import com.elvaren.base.anim.effect.FadeInAnimator;

/** The view animations the builder plays; each call of getAnimator() gives a new animator. */
public enum AnimationType {

    FadeIn {
        @Override
        public BaseViewAnimator getAnimator() {
            return new FadeInAnimator();
        }
    },
    FadeOut {
        @Override
        public BaseViewAnimator getAnimator() {
            return new BaseViewAnimator() {
                @Override
                public Animator createAnimator(View target) {
                    // Always starts from fully opaque, whatever the view's current alpha is.
                    return ObjectAnimator.ofFloat(target, View.ALPHA, 1f, 0f);
                }
            };
        }
    },
    /** Grows the view from nothing to full size while it fades in. */
    ZoomIn {
        @Override
        public BaseViewAnimator getAnimator() {
            return new BaseViewAnimator() {
                @Override
                public Animator createAnimator(View target) {
                    return scaleAndFade(target, 0f, 1f);
                }
            };
        }
    },
    /** Shrinks the view to nothing while it fades out. */
    ZoomOut {
        @Override
        public BaseViewAnimator getAnimator() {
            return new BaseViewAnimator() {
                @Override
                public Animator createAnimator(View target) {
                    return scaleAndFade(target, 1f, 0f);
                }
            };
        }
    };

    public abstract BaseViewAnimator getAnimator();

    /**
     * The same from and to values drive both the scale and the alpha, so ZoomIn goes from 0 to 1
     * in size and opacity at once. The scale is around the view's pivot, which is its centre by
     * default.
     */
    private static Animator scaleAndFade(View target, float from, float to) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(target, View.SCALE_X, from, to),
                ObjectAnimator.ofFloat(target, View.SCALE_Y, from, to),
                ObjectAnimator.ofFloat(target, View.ALPHA, from, to));
        // No duration is set here; AnimationBuilder applies its own duration when it starts the
        // set.
        return set;
    }
}
