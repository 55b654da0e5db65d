package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label the camera screen turns with the device (through setRotation), e.g. the countdown.
 */
public class RotateTextView extends TextView {

    /**
     * Adds no behaviour. The constructors pass through, so layouts can inflate it; the turning is
     * plain setRotation.
     */
    public RotateTextView(Context context) {
        super(context);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
