/*
 * Shrinks on press like ScaleLinearLayout, by passing setPressed to PressScale. With the block on,
 * onInterceptTouchEvent claims each gesture from the children. onTouchEvent then consumes the
 * gesture without the RelativeLayout handling, so there is no click, no pressed state and no
 * shrink.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout button that shrinks slightly while pressed. With the intercept block set it
 * takes every touch away from its children and drops it.
 */
public class ScaleRelativeLayout extends RelativeLayout {

    private boolean blockInterceptEvent = false;

    public ScaleRelativeLayout(Context context) {
        this(context, null);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBlockInterceptEvent(boolean block) {
        blockInterceptEvent = block;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting from the down event means the children never see the gesture; intercepting
        // partway through sends ACTION_CANCEL to the child that had it.
        return blockInterceptEvent || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the gesture here, but skipping super means no click, long click or
        // pressed state is ever set.
        if (blockInterceptEvent) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        PressScale.apply(this, pressed);
    }
}
