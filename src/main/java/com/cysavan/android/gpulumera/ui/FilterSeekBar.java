/*
 * Draws a seek bar as a flat track with a colored fill running from the position of value 0 to the
 * thumb, so values below zero fill to its left. Every value or size change goes through
 * updateProgressRect, which keeps the fill's horizontal bounds on the thumb. onMeasure sets the
 * track and the fill's vertical bounds to the measured size. The push flag switches both bars
 * between two stroke heights read from dimension resources.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cysavan.android.gpulumera.ui.StartPointSeekBar;
import com.teacorp.foodcam.R;

public class FilterSeekBar extends StartPointSeekBar {

    private Paint backgroundPaint;
    private Paint progressPaint;
    private float normalHeight;
    private float selectedHeight;
    private RectF trackRect;
    private RectF progressRect;
    /**
     * True draws both bars at selectedHeight, false at normalHeight.
     */
    private boolean push = true;

    public FilterSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        // With a null context no paints or rects are created, and onDraw then returns without
        // drawing.
        if (context != null) {
            try {
                // If either lookup throws, that height stays 0 and the bars using it are drawn
                // with no thickness.
                normalHeight = context.getResources().getDimension(R.dimen.di_seekbar_height);
                selectedHeight = context.getResources().getDimension(R.dimen.di_seekbar_height_sel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            backgroundPaint = new Paint();
            backgroundPaint.setColor(0xffe7e9e8);
            progressPaint = new Paint();
            trackRect = new RectF();
            progressRect = new RectF();
        }
    }

    public void setTrackSize(int width, int height) {

        if (trackRect != null) {
            trackRect.set(0, 0, width, height);
        }

        // Only the vertical bounds are set here; updateProgressRect sets the horizontal ones.
        if (progressRect != null) {
            progressRect.top = 0;
            progressRect.bottom = height;
        }
    }

    @Override
    protected float normalizedToX(double value) {
        // Maps the normalized value linearly over the view width less 2 px. For example, 0.5 on a
        // 402 px view gives x 200.
        return (float) ((getWidth() - 2) * value);
    }

    @Override
    public void setValue(double value) {
        super.setValue(value);

        updateProgressRect();

        // The listener gets the value passed in here, not its normalized form.
        if (listener != null) {
            listener.onProgressChanged(this, value);
        }

        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        updateProgressRect();
    }

    @Override
    protected void setNormalizedValue(double value) {
        super.setNormalizedValue(value);

        updateProgressRect();
    }

    private void updateProgressRect() {
        // On a 402 px view, suppose zero sits at normalized 0.5 (x 200) and the thumb at 0.25 (x
        // 100). Then right - left is -100, and the swap below gives left 100 and right 200.
        float thumbPos = normalizedToX(getNormalizedThumbValue());

        if (progressRect != null) {
            progressRect.left = normalizedToX(valueToNormalized(0));
            progressRect.right = thumbPos;

            // When the thumb is left of zero, the fill spans from the thumb to zero instead of
            // being an inverted rect.
            if ((progressRect.right - progressRect.left) < 0) {
                progressRect.right = progressRect.left;
                progressRect.left = thumbPos;
            }
        }
    }

    public void setPaintColor(int color) {
        if (progressPaint != null) {
            progressPaint.setColor(color);
        }
    }

    /**
     * Changes only the two paints' alpha and does not invalidate, so the change shows on the next
     * draw. This int overload is separate from View.setAlpha(float).
     */
    public void setAlpha(int alpha) {
        if (progressPaint != null) {
            progressPaint.setAlpha(alpha);
        }

        if (backgroundPaint != null) {
            backgroundPaint.setAlpha(alpha);
        }
    }

    public void setPush(boolean push) {
        this.push = push;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (trackRect == null || progressRect == null || backgroundPaint == null || progressPaint == null) {
            return;
        }

        if (push) {
            // Both bars are centered vertically on the track's center, with a thickness that the
            // push flag picks.
            canvas.drawRect(trackRect.left, trackRect.centerY() - (selectedHeight / 2), trackRect.right, trackRect.centerY() + (selectedHeight / 2), backgroundPaint);
            canvas.drawRect(progressRect.left, progressRect.centerY() - (selectedHeight / 2), progressRect.right, progressRect.centerY() + (selectedHeight / 2), progressPaint);
        } else {
            canvas.drawRect(trackRect.left, trackRect.centerY() - (normalHeight / 2), trackRect.right, trackRect.centerY() + (normalHeight / 2), backgroundPaint);
            canvas.drawRect(progressRect.left, progressRect.centerY() - (normalHeight / 2), progressRect.right, progressRect.centerY() + (normalHeight / 2), progressPaint);
        }
    }

    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Takes the spec sizes whatever the measure mode is, so the view and its track fill the
        // full size they are offered.
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);

        setTrackSize(width, height);

        setMeasuredDimension(width, height);
    }
}
