/*
 * Routes every pressed-state change, whether from touch handling or a direct call, to PressScale.
 * PressScale animates the layout to 95% over 100 ms and back to full size on release. A disabled
 * layout does not shrink, but it still grows back.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout button that shrinks slightly while pressed.
 */
public class ScaleLinearLayout extends LinearLayout {

    public ScaleLinearLayout(Context context) {
        this(context, null);
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        PressScale.apply(this, pressed);
    }
}
