package com.elvaren.base.anim.effect;

import android.animation.Animator;
import android.view.View;

/** One kind of view animation; {@link #createAnimator(View)} builds it for a target view. */
public abstract class BaseViewAnimator {

    /**
     * Called once per start, so it should build a new Animator each time.
     */
    public abstract Animator createAnimator(View target);
}
