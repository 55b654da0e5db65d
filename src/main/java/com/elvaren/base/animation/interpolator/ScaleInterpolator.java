package com.elvaren.base.animation.interpolator;

import android.view.animation.Interpolator;

/** Eases a scale to its end value with a slight overshoot before it settles. */
public class ScaleInterpolator implements Interpolator {

    private static final float TENSION = 1.5f;

    @Override
    public float getInterpolation(float t) {
        t -= 1f;
        // Gives 0 at t=0 and 1 at t=1 but passes 1 in between: at t=0.8 it gives 1.04.
        return t * t * ((TENSION + 1f) * t + TENSION) + 1f;
    }
}
