package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon the camera screen turns with the device (through setRotation) so it stays upright.
 */
public class RotateImageView extends ImageView {

    /**
     * Adds no behaviour. All three constructors pass through, so it can be inflated from layouts;
     * the turning is plain setRotation.
     */
    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
