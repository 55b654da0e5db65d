package com.elvaren.base.anim.effect;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/** Fades the view in from transparent to the target alpha (opaque unless set). */
public class FadeInAnimator extends BaseViewAnimator {

    private float targetAlpha = 1f;

    public void setTargetAlpha(float alpha) {
        targetAlpha = alpha;
    }

    @Override
    public Animator createAnimator(View target) {
        // Always starts from 0, so a view that is already visible vanishes at the start.
        return ObjectAnimator.ofFloat(target, View.ALPHA, 0f, targetAlpha);
    }
}
