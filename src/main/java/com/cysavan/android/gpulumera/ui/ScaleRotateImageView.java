/*
 * Makes the rotating icon clickable and animates its scale to 0.9 while pressed, then back to 1 on
 * release.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A turning icon button: clickable, and an enabled one shrinks slightly while pressed.
 */
public class ScaleRotateImageView extends RotateImageView {

    private static final float PRESSED_SCALE = 0.9f;

    public ScaleRotateImageView(Context context) {
        this(context, null);
    }

    public ScaleRotateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleRotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // A disabled view ignores the press but still scales back on release. A view disabled
        // while pressed therefore returns to full size.
        if (pressed && !isEnabled()) {
            return;
        }
        float target = pressed ? PRESSED_SCALE : 1f;
        // Skips the 100 ms animation when the view is already at the target scale, so repeated
        // setPressed calls do not restart it.
        if (getScaleX() != target || getScaleY() != target) {
            animate().scaleX(target).scaleY(target).setDuration(100L).start();
        }
    }
}
