package com.elvaren.base.ui;

import android.view.View;

/**
 * The press feedback of the Scale layouts: an enabled view shrinks to 95% while pressed and grows
 * back when released.
 */
final class PressScale {

    private static final float PRESSED_SCALE = 0.95f;
    private static final long DURATION = 100L;

    private PressScale() {
    }

    static void apply(View view, boolean pressed) {
        // A disabled view does not shrink, but a release still scales it back, so a view disabled
        // while pressed recovers.
        if (pressed && !view.isEnabled()) {
            return;
        }
        float target = pressed ? PRESSED_SCALE : 1f;
        // Skips a new animation when the view is already at the target, so repeated setPressed
        // calls don't restart it.
        if (view.getScaleX() != target || view.getScaleY() != target) {
            view.animate().scaleX(target).scaleY(target).setDuration(DURATION).start();
        }
    }
}
