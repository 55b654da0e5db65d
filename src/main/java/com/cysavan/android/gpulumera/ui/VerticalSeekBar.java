package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the bottom end is 0 and the top end is the maximum. It is laid out
 * with its width and height exchanged and drawn turned by -90 degrees.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * SeekBar offers no getter for its listener; this copy lets onTouchEvent report start and stop
     * of tracking itself.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs exchanged, then the result is exchanged back, so the bar is laid
        // out tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass sees the exchanged size, so the track runs along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Turning by -90 and shifting by the height draws the track from the bottom up.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Sets the progress and moves the thumb to it at once (the size is re-applied, which places
     * the thumb for the exchanged axes).
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                setPressed(true);
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromY(event.getY());
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
            default:
                break;
        }
        // Consumes every event while enabled, so no parent takes over the drag.
        return true;
    }

    private void setProgressFromY(float y) {
        // After turning, the left and right paddings are the bottom and top ends of the track.
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        // E.g. height 500, paddings 20, y 120: (500 - 20 - 120) / 460 is 0.78, which gives
        // progress 78 of 100.
        float position = (getHeight() - getPaddingLeft() - y) / available;
        // A touch beyond either end gives 0 or the maximum.
        position = Math.max(0f, Math.min(1f, position));
        int progress = Math.round(position * getMax());
        // setProgress reports a change to the listener itself.
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
