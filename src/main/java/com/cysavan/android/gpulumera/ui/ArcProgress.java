/*
 * Draws an arc that sweeps clockwise from twelve o'clock in proportion to progress out of max.
 * setProgress clamps and invalidates, and onDraw rebuilds the arc bounds from the current size on
 * every frame.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn clockwise from the top for a progress of 0 - 100 (the save progress around the
 * capture thumbnail). The "progress" property can be animated with an ObjectAnimator.
 */
public class ArcProgress extends View {

    private int progress = 0;
    private int max = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamped to 0..max so the sweep never exceeds a full circle. For example, 130 becomes 100
        // and -5 becomes 0.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so insetting by half its width keeps the ring from
        // being clipped at the view edges. A start of -90 degrees is the top, and progress 25
        // sweeps 360 * 25 / 100 = 90 degrees, ending at three o'clock.
        float inset = paint.getStrokeWidth() / 2f;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, -90f, 360f * progress / max, false, paint);
    }
}
