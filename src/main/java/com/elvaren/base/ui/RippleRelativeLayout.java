/*
 * Turns a tap into a ripple and then a click. On a release inside the bounds, startRipple animates
 * a radius from 0 to the distance to the farthest corner. Each frame stores the radius and
 * invalidates, and dispatchDraw paints the circle over the children. When the animation ends
 * uncancelled, the ripple listener hears of the tap. A second tap during a ripple cancels the
 * first, so only the last tap reports.
 */
package com.elvaren.base.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout button that answers a tap with a ripple of its ripple colour spreading from the
 * touch point; the ripple listener is called when the ripple has covered the view.
 */
public class RippleRelativeLayout extends RelativeLayout {

    private static final long RIPPLE_DURATION = 200L;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Translucent black by default, so the ripple darkens whatever lies beneath it.
     */
    private int rippleColor = 0x33000000;
    private RippleClickListener rippleListener;

    private float rippleX;
    private float rippleY;
    private float rippleRadius;
    private ValueAnimator rippleAnimator;

    public RippleRelativeLayout(Context context) {
        this(context, null);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        // Being clickable makes the RelativeLayout handling accept the down event, so the rest of
        // the gesture, including the up that starts the ripple, arrives here.
        setClickable(true);
    }

    public void setOnClickRippleListener(RippleClickListener listener) {
        rippleListener = listener;
    }

    public void setRippleColor(int color) {
        rippleColor = color;
        invalidate();
    }

    public int getRippleColor() {
        return rippleColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release inside the bounds counts. A finger dragged off the view before lifting
        // gives no ripple and no callback, and a disabled layout never ripples.
        if (isEnabled() && event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getX() >= 0 && event.getX() <= getWidth()
                && event.getY() >= 0 && event.getY() <= getHeight()) {
            startRipple(event.getX(), event.getY());
        }
        // The normal click and pressed-state handling still runs alongside the ripple.
        return super.onTouchEvent(event);
    }

    private void startRipple(float x, float y) {
        // Cancelling calls the old listener's cancel and then its end, so its callback is
        // suppressed and its radius reset happens before the new ripple starts.
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
        }
        rippleX = x;
        rippleY = y;
        // For example, a 100x40 view tapped at (30,10) gives hypot(70,30), about 76.2, the
        // distance to the far corner; at that radius the circle covers the whole view.
        float maxRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        rippleAnimator = ValueAnimator.ofFloat(0f, maxRadius);
        rippleAnimator.setDuration(RIPPLE_DURATION);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        rippleAnimator.addListener(new AnimatorListenerAdapter() {
            // Each ripple has its own listener, so this flag belongs to one animation only.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the circle once the ripple finishes or is cancelled.
                rippleRadius = 0f;
                invalidate();
                // The click reaches the listener about 200 ms after the release, once the ripple
                // has spread, not at the moment of the up.
                if (!cancelled && rippleListener != null) {
                    rippleListener.onClickRipple(RippleRelativeLayout.this);
                }
            }
        });
        rippleAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the ripple lies on top of them.
        super.dispatchDraw(canvas);
        if (rippleRadius > 0f) {
            ripplePaint.setColor(rippleColor);
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
